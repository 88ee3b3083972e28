package app.core.state;

/** The kinds of list and of screen the app shows. */
public final class AppTypes {

    private AppTypes() {
    }

    public enum DisplayType {Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All}

    public enum ViewType {FeedArticleView}
}
