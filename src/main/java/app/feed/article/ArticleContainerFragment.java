package app.feed.article;

import androidx.fragment.app.Fragment;

/** A parent that keeps the toolbar and title of its article lists as they are. */
public class ArticleContainerFragment extends Fragment {
}
