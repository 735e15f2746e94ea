package viewability;

import android.view.View;

import org.json.JSONObject;

/**
 * Interface providing strategies for walking view trees
 */

public interface ViewTreeWalker {
    /**
     * Describe the given View
     *
     * @param view View to describe
     *
     * @return A JSONObject describing the view
     */
    JSONObject describe(View view);

    /**
     * Traverse the View tree whose root is the given View
     *
     * @param root                 Root View
     * @param view                 A JSONObject describing the view
     * @param visitor              Visitor for visiting the traversed Views
     * @param sortByZ              True if the result should be sorted by Z
     * @param shouldTraverseUpTree True if traversal should go up the parent view tree
     */
    void traverse(View root, JSONObject view, ViewVisitor visitor, boolean sortByZ, boolean shouldTraverseUpTree);

    /**
     * Visitor interface for traversing a View tree
     */
    interface ViewVisitor {
        /**
         * Visit a given View
         *
         * @param view                 View to visit
         * @param walker               Reference to the walker doing the traversing
         * @param parentView           parent View
         * @param shouldTraverseUpTree True if traversal should go up the parent view tree
         */
        void visit(View view, ViewTreeWalker walker, JSONObject parentView, boolean shouldTraverseUpTree);
    }
}
