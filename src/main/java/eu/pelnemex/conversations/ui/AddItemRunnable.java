/*
 * Inserts one contact into the activity's user list at the listener's insertPosition, then
 * refreshes the grid adapter so the new item is drawn.
 */
package eu.pelnemex.conversations.ui;

import entities.Contact;

class AddItemRunnable implements Runnable {
    final ChildListener listener;
    final Contact contact;

    @Override
    public void run() {
        listener.activity.getUsers().add(listener.insertPosition, contact);
        listener.activity.getAdapter().notifyDataSetChanged();
    }

    AddItemRunnable(ChildListener listener, Contact contact) {
        this.listener = listener;
        this.contact = contact;
    }
}
