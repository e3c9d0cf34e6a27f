/*
 * Shows an A-to-Z list of destinations and opens the one the user taps. onActivityCreated reads
 * the arguments written by newInstance, then initList wires the list view and adapter and calls
 * loadShopsList. That method runs an AsyncTask that queries BddMap according to the category,
 * topic and include filter, and parses the map's JSON files when the database returns nothing. The
 * result fills the adapter, and the saved search text is then re-applied as a filter. stop() sets
 * _stop, which keeps a pending retry from starting another load.
 */
package com.dorbevia.sollavo.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.dorbevia.sollavo.activity.ActivityItinerarySelection;
import com.dorbevia.sollavo.activity.ActivityShopInfo;
import com.dorbevia.sollavo.adapter.ArrayAdapterBaseItem;
import com.dorbevia.sollavo.avoriaz.R;
import com.dorbevia.sollavo.data.BaseItemsList;
import com.dorbevia.sollavo.data.JsonParserBase;
import com.dorbevia.sollavo.data.ProxyUnityToEclispe;
import com.dorbevia.sollavo.data.bdd.BddMap;
import com.dorbevia.sollavo.data.map.JsonBuildingParser;
import com.dorbevia.sollavo.interfaces.IShopFragmentCommunicator;
import com.dorbevia.sollavo.misc.FileHelper;
import com.dorbevia.sollavo.misc.Helper;
import com.dorbevia.sollavo.model.BaseItem;
import com.dorbevia.sollavo.model.DestinationLightItem;
import com.dorbevia.sollavo.model.TopicItem;

import java.io.File;
import java.util.ArrayList;

public class SubFragmentShopsAz extends BaseFragmentPage {
	private ListView _listview;
	private ArrayAdapterBaseItem _adapter;
	/**
	 * -1 means "none" for both ids; a category id of -2 asks for every destination.
	 */
	private int _topicId, _categorieId;
	private String _searchText;
	private String[] _topicIncludeFilter;
	private String[] _topicExcludeFilter;
	private String _title;
	private ProgressBar _progressBar;
	private IShopFragmentCommunicator _communicator;
	private Context _context;
	/**
	 * Counts empty-result retries in onPostExecute; more than one retry never runs.
	 */
	private int _attemptLoadListNumber;
	/**
	 * Set by stop(); initList and the delayed retry read it before loading.
	 */
	private boolean _stop;
	private AsyncTask<Void, Void, BaseItemsList> _asynTask;

	/**
	 * The bundle keys match the ones read in onActivityCreated; null filter arrays are stored as
	 * null.
	 */
	public static SubFragmentShopsAz newInstance(int topicId, String searchText, String[] topicIncludeFilter, String[] topicExcludeFilter,
			int categorieId, String title) {
		SubFragmentShopsAz subFragment = new SubFragmentShopsAz();
		Bundle args = new Bundle();
		args.putInt("topicId", topicId);
		args.putStringArray("topicIncludeFilter", topicIncludeFilter);
		args.putStringArray("topicExcludeFilter", topicExcludeFilter);
		args.putInt("categorieId", categorieId);
		args.putString("searchText", searchText);
		args.putString("title", title);
		subFragment.setArguments(args);
		return subFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Defaults are set first so that a missing bundle leaves the fragment with no topic, no
		// category and no filters.
		_searchText = "";
		_topicId = -1;
		_topicIncludeFilter = null;
		_topicExcludeFilter = null;
		_categorieId = -1;
		_attemptLoadListNumber = 0;
		_stop = false;
		_asynTask = null;
		_context = getActivity().getApplicationContext();

		try {
			Bundle bundle = getArguments();
			if (bundle != null) {
				_topicId = bundle.getInt("topicId", -1);
				_topicIncludeFilter = bundle.getStringArray("topicIncludeFilter");
				_topicExcludeFilter = bundle.getStringArray("topicExcludeFilter");
				_title = bundle.getString("title", "");
				_categorieId = bundle.getInt("categorieId", -1);
				// Bundle.getString without a default returns null when the key is absent, so
				// _searchText can end up null here.
				_searchText = bundle.getString("searchText");
			}

			// If the host activity does not implement IShopFragmentCommunicator, the
			// ClassCastException is caught and printed, _communicator stays null, and initList
			// still runs.
			_communicator = (IShopFragmentCommunicator) getActivity();

		} catch (Exception e) {
			e.printStackTrace();
		}

		initList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads the map's root JSON, takes the destination ids listed under "Destinations", then reads
	 * "<id>/<id>.json" for each one. An exception ends the loop and returns whatever was collected
	 * up to that point.
	 */
	private BaseItemsList loadShopsListFromJson(int topicId, String[] topicFilter, int categoryId) {

		BaseItemsList destinationList = new BaseItemsList();

		try {
			String destinationPath = "";
			String jsonString;

			// From assets the folder path is relative; otherwise it is the map directory, a dot,
			// then the folder name.
			if (ProxyUnityToEclispe.Instance().getMapFromAsset()) {
				destinationPath = String.format("%s/", JsonParserBase.DESTINATIONS_FOLDER);
				jsonString = FileHelper.ReadFileTextFromAsset(JsonParserBase.jsonFilename, _context);
			} else {
				destinationPath = String.format("%s.%s/", ProxyUnityToEclispe.Instance().getMapDirectory(), JsonParserBase.DESTINATIONS_FOLDER);
				jsonString = FileHelper.ReadFileText(String.format("%s.%s", ProxyUnityToEclispe.Instance().getMapDirectory(),
						JsonParserBase.jsonFilename));
			}

			JsonBuildingParser jsonBuildingparser = new JsonBuildingParser();
			ArrayList<String> destinationIdLst = jsonBuildingparser.getElementsIdForSpecificItem(jsonString, "Destinations");

			for (String destinationId : destinationIdLst) {
				DestinationLightItem destinationItem;
				String filePath = String.format("%s/%s.json", destinationId, destinationId);

				if (ProxyUnityToEclispe.Instance().getMapFromAsset()) {
					String destinationJsonString = FileHelper.ReadFileTextFromAsset(destinationPath + filePath, _context);
					destinationItem = jsonBuildingparser.getDestiantionItemFromJson(destinationJsonString);

				} else {
					String destinationJsonString = FileHelper.ReadFileText(destinationPath + filePath);
					destinationItem = jsonBuildingparser.getDestiantionItemFromJson(destinationJsonString);
				}

				if (destinationItem != null) {
					boolean addToList = false;

					// Topic beats category. With topicId 5, an item whose topics are [2, 5] is
					// kept. With topicId -1 and categoryId 3, an item whose categories are [3] is
					// kept. When both ids are -1, nothing is kept.
					if (topicId != -1 && destinationItem.getTopicsId() != null) {
						for (int id : destinationItem.getTopicsId()) {
							if (id == topicId) {
								addToList = true;
								break;
							}
						}
					} else if (categoryId != -1 && destinationItem.getCategoriesId() != null) {
						for (int id : destinationItem.getCategoriesId()) {
							if (id == categoryId) {
								addToList = true;
								break;
							}
						}
					}

					if (addToList) {
						destinationList.add(destinationItem);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return destinationList;
	}

	private void loadShopsList() {

		// Stored in a field so that stop() can cancel it.
		_asynTask = new AsyncTask<Void, Void, BaseItemsList>() {

			@Override
			protected BaseItemsList doInBackground(Void... arg0) {

				BddMap bdd = new BddMap(_context);
				bdd.open(true);
				BaseItemsList destinationList = null;

				// -2 returns the whole destination table and has no JSON fallback.
				if (_categorieId == -2) {
					destinationList = bdd.getDestinations();
				} else {

					// With no topic, no category and no include filter, the list is store
					// destinations plus the restaurant topic's destinations that are not stores
					// already. The JSON fallback only covers the store category.
					if (_topicId == -1 && _categorieId == -1 && (_topicIncludeFilter == null || (_topicIncludeFilter != null && _topicIncludeFilter.length == 0))) {
						destinationList = bdd.getDestinationsByCategory(ProxyUnityToEclispe.Instance().getCategoryIdStore());
						for (BaseItem restaurant : bdd.getDestinationsByTopic(ProxyUnityToEclispe.Instance().getTopicIdRestaurant())) {
							boolean listed = false;
							// Matching is by id, and the loop scans the whole store list for every
							// restaurant.
							for (BaseItem store : destinationList)
								listed |= store.getId() == restaurant.getId();
							if (!listed)
								destinationList.add(restaurant);
						}

						if (destinationList.size() == 0) {
							destinationList = loadShopsListFromJson(-1, _topicIncludeFilter, ProxyUnityToEclispe.Instance().getCategoryIdStore());
						}

					} else if (_topicId == -1 && _categorieId != -1 && _categorieId == ProxyUnityToEclispe.Instance().getCategoryIdServices()) {

						destinationList = bdd.getDestinationsByCategory(_categorieId);

						if (destinationList.size() == 0) {
							destinationList = loadShopsListFromJson(-1, _topicIncludeFilter, _categorieId);
						}
					} else {
						// The include filter is used only when no topic id is set; an explicit
						// topic id wins.
						if (_topicIncludeFilter != null && _topicIncludeFilter.length > 0 && _topicId == -1) {
							destinationList = bdd.getDestinationsByTopicThatContains(_topicIncludeFilter);
						} else {
							destinationList = bdd.getDestinationsByTopic(_topicId);
						}

						if (destinationList.size() == 0) {
							destinationList = loadShopsListFromJson(_topicId, _topicIncludeFilter, -1);
						}
					}
				}

				// All queries are done before the database is closed; the JSON fallback doesn't
				// use it.
				bdd.close();
				return destinationList;
			}

			@Override
			protected void onPostExecute(BaseItemsList result) {
				super.onPostExecute(result);

				// An empty result gets one retry 250 ms later, unless stop() comes first. The
				// counter is reset only in onActivityCreated, so a second empty result is shown as
				// an empty list.
				if (result.size() == 0 && _attemptLoadListNumber < 1) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							if (!_stop)
								loadShopsList();

						}
					}, 250);

					_attemptLoadListNumber++;

				} else {
					// addAll appends to the adapter and does not replace its contents.
					_progressBar.setVisibility(View.GONE);
					_adapter.addAll(result);
					_adapter.notifyDataSetChanged();

					// Runs after the items are added, so the saved search text filters the new
					// rows.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							onTextChanged(_searchText);

						}
					}, 250);
				}

			}

		};

		_asynTask.execute();
	}

	private void initList() {

		// initialize scrollbar custom
		Drawable drawableThumHover = getResources().getDrawable(R.drawable.fastscrollbar_thumb_pushed);
		Drawable drawableThumRelease = getResources().getDrawable(R.drawable.fastscrollbar_thumb_release);

		// The views are looked up through the activity, so the fragment's layout must already be
		// in the activity's view tree, as it is by onActivityCreated.
		_progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar_shop_az);
		_listview = (ListView) getActivity().findViewById(R.id.list_shops_AtoZ);

		_listview.setFastScrollEnabled(true);
		Helper.customFastScrollbar(_context, _listview, drawableThumHover, drawableThumRelease);

		_adapter = new ArrayAdapterBaseItem(getActivity(), R.layout.item_destination, new BaseItemsList());
		_listview.setAdapter(_adapter);
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				try {
					BaseItem currentItem = _adapter.getItem(position);

					if (currentItem instanceof TopicItem) {
						// A topic row drills down into that topic, keeping the filters and passing
						// no category (-1).
						_communicator.loadShopsByTopic(currentItem.getId(), _topicIncludeFilter, _topicExcludeFilter, -1);
					} else {
						String destinationPath;
						int destinationId = currentItem.getId();
						boolean loadFromAsset = false;

						// In itinerary selection a tap only records the destination and opens no
						// info screen.
						if (getActivity() instanceof ActivityItinerarySelection) {
							_communicator.setCurrentDestinationId(destinationId, currentItem.getTranslation());
						} else {
							final Intent intent = new Intent(getActivity().getApplicationContext(), ActivityShopInfo.class);

							if (_adapter.getCount() >= position) {
								// The asset path is "<folder>/<id>". Otherwise the path is
								// absolute: external storage root, then "." plus the folder, then
								// the id.
								if (ProxyUnityToEclispe.Instance().isLoadFromAssetIsRequire()) {
									loadFromAsset = true;
									destinationPath = JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar + destinationId;
								} else {
									destinationPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar;
									destinationPath = destinationPath + "." + JsonParserBase.DESTINATIONS_FOLDER + File.separatorChar
											+ destinationId;

								}
								_communicator.setCurrentDestinationId(destinationId, currentItem.getTranslation());
								intent.putExtra("loadFromAsset", loadFromAsset);
								intent.putExtra("destinationPath", destinationPath);
								intent.putExtra("destinationId", destinationId);
								intent.putExtra("topicId", _topicId);
								intent.putExtra("title", _title);
								intent.putExtra("topicIncludeFilter", _topicIncludeFilter);
								intent.putExtra("topicExcludeFilter", _topicExcludeFilter);
								intent.putExtra("categorieId", _categorieId);

								// The extras left and top carry the tapped row's screen position;
								// overridePendingTransition(0, 0) turns off the default window
								// animation.
								int[] screenPos = new int[2];
								view.getLocationOnScreen(screenPos);
								intent.putExtra("left", screenPos[0]);
								intent.putExtra("top", screenPos[1]);

								getActivity().startActivity(intent);
								getActivity().overridePendingTransition(0, 0);
							}
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

		});

		// A stop() that came before initList skips the first load and leaves the progress bar
		// hidden.
		if (!_stop) {
			_progressBar.setVisibility(View.VISIBLE);
			loadShopsList();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_shops_az, container, false);

	}

	/**
	 * Public so the host can pass search text in; calls that come before initList creates the
	 * adapter are ignored.
	 */
	public void onTextChanged(CharSequence s) {

		try {
			if (_adapter != null) {
				_adapter.getFilter().filter(s);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void stop() {
		if (_adapter != null) {
			_adapter.stop();
		}

		if (_asynTask != null) {
			try {
				// cancel receives _stop before it is set true below, so on the first call
				// mayInterruptIfRunning is false.
				_asynTask.cancel(_stop);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		_stop = true;
	}

}
