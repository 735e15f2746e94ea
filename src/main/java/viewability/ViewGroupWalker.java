/*
 * Walks the direct children of a ViewGroup and hands each one, along with this walker, to the
 * visitor. Children go either in child-index order or grouped by ascending Z. A view is described
 * as its on-screen bounds, and a root that is not a ViewGroup has no children and is skipped.
 */
package viewability;

import android.annotation.TargetApi;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

import util.ResourceSetup;

/**
 * TreeWalker for traversing the tree formed by direct parent-child relationships between View objects.
 */

public class ViewGroupWalker implements ViewTreeWalker {
    /**
     * Two-element buffer filled by getLocationOnScreen in describe; each call overwrites it.
     */
    private final int[] location;

    public ViewGroupWalker() {
        location = new int[2];
    }

    private void traverseChildren(ViewGroup viewGroup, JSONObject parent, ViewVisitor visitor,
                                  boolean shouldTraverseUpTree) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View subView = viewGroup.getChildAt(i);
            visitor.visit(subView, this, parent, shouldTraverseUpTree);
        }
    }

    /**
     * Requires API level 21 because it reads View.getZ.
     */
    @TargetApi(21)
    private void traverseSortedByZ(ViewGroup viewGroup, JSONObject parent, ViewVisitor visitor,
                                   boolean shouldTraverseUpTree) {
        /**
         * Create a map of zIndex -> views so we can sort by depth
         */

        HashMap<Float, ArrayList<View>> map = new HashMap<>();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            Float z = view.getZ();

            // Children with equal Z share one list, which keeps their child-index order within
            // that depth.
            ArrayList<View> l = map.get(z);

            if (l == null) {
                l = new ArrayList<>();
                map.put(z, l);
            }

            l.add(view);
        }

        ArrayList<Float> zIndexes = new ArrayList<>(map.keySet());
        // Sorting gives ascending Z, so lower views are visited first; for example, children with
        // Z 2, 0, 2 are visited as the Z 0 child, then both Z 2 children in index order.
        Collections.sort(zIndexes);

        for (Float z: zIndexes) {
            ArrayList<View> subViews = map.get(z);

            for (View v : subViews) {
                visitor.visit(v, this, parent, shouldTraverseUpTree);
            }
        }
    }

    @Override
    public JSONObject describe(View view) {
        if (view == null) {
            // A null view yields zero-sized bounds at the origin.
            return ResourceSetup.createBounds(0, 0, 0, 0);
        } else {
            int width = view.getWidth();
            int height = view.getHeight();
            view.getLocationOnScreen(location);

            return ResourceSetup.createBounds(location[0], location[1], width, height);
        }
    }

    @Override
    public void traverse(View root, JSONObject parent, ViewVisitor visitor, boolean sortByZ, boolean shouldTraverseUpTree) {
        // Leaf views have no children to visit, so nothing happens.
        if (!(root instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup) root;

        if (sortByZ) {
            traverseSortedByZ(viewGroup, parent, visitor, shouldTraverseUpTree);
        } else {
            traverseChildren(viewGroup, parent, visitor, shouldTraverseUpTree);
        }
    }
}
