package org.bradarex.apprtc;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Receives the backend's pushes. activeSession is the call or matching session the app waits on. */
public class MyFcmListenerService extends FirebaseMessagingService {
    public static String activeSession;
}
