package viewability;

import android.view.View;

import androidx.annotation.NonNull;

import registry.ViewTrackerRegistry;

import util.ComponentSetup;
import util.ResourceSetup;
import util.ViewUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;

import org.json.JSONObject;

import tracking.TrackedView;

/**
 * TreeWalker for traversing the tree formed by the root views of the tracked views.
 */

public class RootViewWalker implements ViewTreeWalker {
    private final ViewTreeWalker walker;

    /**
     * Constructor
     *
     * @param walker viewGroup walker to be used for walking the view tree under the root View
     */
    public RootViewWalker(ViewTreeWalker walker) {
        this.walker = walker;
    }

    /**
     * Same as {@link ViewTreeWalker#describe(View)} except that the given view is disregarded and the bounding rectangle
     * of the root is set to the device screen.
     */
    @Override
    public JSONObject describe(View view) {
        // The view argument is ignored: bounds start at the origin with zero size, then take the
        // screen size.
        JSONObject coordinates = ResourceSetup.createBounds(0, 0, 0, 0);
        ResourceSetup.setSize(coordinates, ComponentSetup.getScreenSize());

        return coordinates;
    }

    /**
     * Visit all root Views in the forest.
     */
    @Override
    public void traverse(View root, JSONObject parent, ViewVisitor visitor, boolean sortByZ, boolean shouldTraverseUpTree) {
        ArrayList<View> rootViews = collectRootViews();

        for (View rootView: rootViews) {
            // Roots arrive already ordered by Z, so sortByZ and root are unused here. Each root is
            // handed the group walker, which walks the children below it.
            visitor.visit(rootView, walker, parent, shouldTraverseUpTree);
        }
    }

    /**
     * Collect all root views, ordered by depth.
     */

    @NonNull
    ArrayList<View> collectRootViews() {
        ArrayList<View> rootViews = new ArrayList<>();

        // With no registry the result is an empty list.
        ViewTrackerRegistry registry = ViewTrackerRegistry.getInstance();

        if (registry != null) {
            Collection<TrackedView> trackers = registry.getTrackedViews();

            // Sized for the worst case where all views are mapped to different rootViews
            IdentityHashMap<View, View> calculatedRoots = new IdentityHashMap<>(trackers.size() * 2 + 3);

            for (TrackedView tracker: trackers) {
                View view = tracker.getView();

                // Null or invisible views contribute no root.
                if (view != null && ViewUtils.isVisible(view)) {
                    View root = view.getRootView();

                    // Identity map used as a set, so a root shared by several tracked views is
                    // added once.
                    if (root != null && !calculatedRoots.containsKey(root)) {
                        calculatedRoots.put(root, root);

                        float zIndex = ViewUtils.getZ(root);
                        int i = rootViews.size();

                        // Insertion sort keeps the list ascending by Z, with ties kept in
                        // first-seen order. With Z [0, 2, 5], a new root at Z 2 lands at index 2,
                        // after the existing 2.
                        while (i > 0 && ViewUtils.getZ(rootViews.get(i-1)) > zIndex) {
                            i--;
                        }

                        rootViews.add(i, root);
                    }
                }
            }

        }

        return rootViews;
    }
}
