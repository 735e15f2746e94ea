/*
 * Builds one ViewGroupWalker and one RootViewWalker that wraps it, so both getters return the same
 * shared instances for the container's lifetime.
 */
package viewability;

/**
 * Container class for multiple ViewTreeWalkers.
 */
public class TreeWalkers {
    private final ViewGroupWalker viewGroupWalker;
    private final RootViewWalker rootWalker;

    public TreeWalkers() {
        viewGroupWalker = new ViewGroupWalker();
        rootWalker = new RootViewWalker(viewGroupWalker);
    }

    public ViewTreeWalker getRootWalker() {
        return rootWalker;
    }

    public ViewTreeWalker getViewGroupWalker() {
        return viewGroupWalker;
    }
}
