/*
 * Hosts the forum browse screen for one module by adding ForumBrowseFragment, with the module id,
 * into a child frame. The child is added once, after the current lifecycle callback returns, and
 * on resume the fragment registers itself with MainActivity through a ModuleFragmentHandler.
 */
package app.forum.account;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.placement.papers.hub.R;

import app.callback.ModuleFragmentHandler;
import app.core.util.ErrorLogger;

public class ForumBrowseHostFragment extends Fragment {
	public long moduleId;
	public ApplicationContext appContext;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		try {
			Handler handler = new Handler();
			Runnable r = new Runnable() {
				public void run() {
					if (!isAdded())
						return;

					// A child already present under this tag, such as one restored by the fragment
					// manager, is kept instead of adding a second one.
					if (getChildFragmentManager().findFragmentByTag("ForumBrowseFragment") == null) {
						Fragment fragment = new ForumBrowseFragment();
						Bundle args = new Bundle();
						args.putLong("ModuleId", moduleId);
						fragment.setArguments(args);
						fragment.setRetainInstance(true);

						FragmentTransaction ft = getChildFragmentManager().beginTransaction();
						ft.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
						ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						ft.commit();
					}
				}
			};
			// Posting with no delay still runs the transaction on a later pass of the main loop,
			// after onActivityCreated returns; isAdded guards against detach in between.
			handler.postDelayed(r, 0);
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appContext = ((ApplicationContext) getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Read here, before onActivityCreated, so the value is set when the posted runnable passes
		// it on.
		moduleId = getArguments().getLong("ModuleId");
		return inflater.inflate(R.layout.forum_browse_root, container, false);
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			setMenuVisibility(true);

			MainActivity activity = (MainActivity) getActivity();
			// Each resume registers a new handler tied to this fragment with the hosting
			// MainActivity.
			activity.setModuleFragmentHandler(new ModuleFragmentHandler(activity, this));
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}
}
