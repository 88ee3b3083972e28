package app.core.data.model;

/** What the app holds of one forum module: its address and the server session. */
public class ForumSessionState {
    public long moduleId;
    public String url;
    public String session;
}
