/*
 * Records the current screen type in one mutable field, set directly or through the setter.
 */
package app.core.state;

/** Which screen is showing. */
public class ViewState {

    /**
     * Null until something assigns it.
     */
    public AppTypes.ViewType currentView;

    public void setCurrentView(AppTypes.ViewType currentView) {
        this.currentView = currentView;
    }
}
