/*
 * Helpers for forum screen tests. They start a ForumServer on a free port with forum module 5's
 * session pointed at it, find home tab pages and topic lists, and make taps and scrolls as a
 * finger does. fail and refuse each install a new XML-RPC handler mapping and return the one that
 * was in place; the test must hand that back to setHandlerMapping to restore normal answers. Each
 * UI step idles the main looper so the work it posts runs before the test looks.
 */
package testing;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.common.BackgroundTask;
import app.data.forum.ForumInfo;
import app.data.forum.ForumItem;
import app.forum.account.ForumTopicFragment;
import forumserver.ForumServer;

/** The forum stand-in on a free port with the forum module pointed at it, and the forum screens' lists. */
public final class Forum {

    /**
     * Id of the forum module whose session state serve points at the server.
     */
    public static final long MODULE = 5;

    private Forum() {
    }

    public static ForumServer serve(ApplicationContext appContext) throws Exception {
        int port = Wait.freePort();
        ForumServer server = new ForumServer(port, "stubs/forum-server/forum.json").start();
        // Only this module's session gets the server's URL.
        appContext.forumManager.getSessionState(MODULE).url = "http://localhost:" + port + "/";
        return server;
    }

    /** The page of the home's tab, once the tabs are there. */
    @SuppressWarnings("unchecked")
    public static <T> T page(MainActivity activity, int index) {
        ViewPager pager = activity.findViewById(R.id.home_tab_pager);
        // The tabs exist once the pager has an adapter.
        Wait.until(() -> pager.getAdapter() != null);
        pager.setCurrentItem(index);
        ShadowLooper.idleMainLooper();
        // The cast to T is unchecked, so a wrong type fails only where the caller uses the page.
        return (T) pager.getAdapter().instantiateItem(pager, index);
    }

    public static ForumTopicFragment loaded(ForumTopicFragment fragment) {
        // A load counts as done only once a task exists and has reached FINISHED; a null task
        // means none has started.
        Wait.until(() -> fragment.loadTask != null && fragment.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED);
        return fragment;
    }

    /** The rows' titles: a forum's name, a topic's title. */
    public static List<String> titles(ForumTopicFragment fragment) {
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every pass, so a fragment without one gives an empty list.
        for (int i = 0; fragment.adapter != null && i < fragment.adapter.getCount(); i++) {
            ForumItem item = fragment.adapter.getItem(i);
            titles.add(item.itemType == ForumItem.ItemType.Forum ? item.forumName : item.title);
        }
        return titles;
    }

    /** Taps the list's row that shows the text. */
    public static void tap(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Rows are ForumItem, matched on title, or else ForumInfo, matched on name; the
            // position also serves as the id, and no row view is passed.
            if (item != null && text.equals(item instanceof ForumItem ? ((ForumItem) item).title : ((ForumInfo) item).name)) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Until the answers it returns are put back, every call fails as on a server error. */
    public static XmlRpcHandlerMapping fail(ForumServer server) {
        XmlRpcHandlerMapping answers = server.webServer.getXmlRpcServer().getHandlerMapping();
        // Every method name maps to a handler that throws, so each call gets an XML-RPC fault.
        server.webServer.getXmlRpcServer().setHandlerMapping(name -> request -> {
            throw new XmlRpcException("Server error");
        });
        return answers;
    }

    /** Until the answers it returns are put back, the server refuses the method's calls. */
    public static XmlRpcHandlerMapping refuse(ForumServer server, String method) {
        XmlRpcHandlerMapping answers = server.webServer.getXmlRpcServer().getHandlerMapping();
        // Only the named method answers with result false; every other name still goes to the
        // saved mapping.
        server.webServer.getXmlRpcServer().setHandlerMapping(name -> name.equals(method)
                ? request -> Collections.singletonMap("result", false) : answers.getHandler(name));
        return answers;
    }

    /** Scrolls as a finger does, a screen back and then down until the list's last row is on screen. */
    public static void scrollToEnd(ListView list) {
        // Scrolls one screen up first, then one screen down on each pass of Wait.until, with the
        // main looper idled in between.
        list.scrollListBy(-list.getHeight());
        Wait.until(() -> {
            list.scrollListBy(list.getHeight());
            // childCount > 0 keeps an empty list from passing, because there the last visible
            // position and count - 1 could both be -1.
            return list.getChildCount() > 0 && list.getLastVisiblePosition() == list.getCount() - 1;
        });
    }

    /** A finger's tap on the last row on screen. */
    public static void tapLastRow(ListView list) {
        View row = list.getChildAt(list.getChildCount() - 1);
        // The tap lands in the middle of the row, in the list's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a tap and not a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling one second of looper time lets the click that the list posts after the up event
        // run, together with the work it starts.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
