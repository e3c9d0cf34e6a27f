/*
 * Lists topics for the shops screen and hands a tapped topic to the host activity.
 * onActivityCreated reads the include and exclude filters and the category from the arguments,
 * then initList sets up the list and calls loadTopicsList. That method queries BddMap on an
 * AsyncTask and, when the query is empty, reads the map's JSON topic files instead. An empty
 * result is retried once after 250 ms. A tap calls loadShopsByTopic on the host with the tapped
 * topic's id and the same filters and category.
 */
package com.dorbevia.sollavo.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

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

import java.util.ArrayList;

public class SubFragmentShopsTopics extends BaseFragmentPage {
	private ListView _listview;
	private ArrayAdapterBaseItem _adapter;
	private String[] _includeFilter, _excludeFilter;
	private String _title;
	private int _categorieId;
	private ProgressBar _progressBar;
	private IShopFragmentCommunicator _communicator;
	private Context _context;
	private int _attemptLoadListNumber;

	/**
	 * The keys written here are the ones read back in onActivityCreated.
	 */
	public static SubFragmentShopsTopics newInstance(String[] topicIncludeFilter, String[] topicExcludeFilter, int categorieId, String title) {
		SubFragmentShopsTopics subFragment = new SubFragmentShopsTopics();
		Bundle args = new Bundle();
		args.putStringArray("topicIncludeFilter", topicIncludeFilter);
		args.putStringArray("topicExcludeFilter", topicExcludeFilter);
		args.putString("title", title);
		args.putInt("categorieId", categorieId);
		subFragment.setArguments(args);
		return subFragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// Defaults come first; if getArguments() is null, the NullPointerException is caught and
		// these values stay, with _title left null.
		_attemptLoadListNumber = 0;
		_includeFilter = null;
		_excludeFilter = null;
		_categorieId = -1;

		try {
			_includeFilter = getArguments().getStringArray("topicIncludeFilter");
			_excludeFilter = getArguments().getStringArray("topicExcludeFilter");
			_title = getArguments().getString("title", "");
			_categorieId = getArguments().getInt("categorieId", -1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onActivityCreated(savedInstanceState);
		// Unlike the arguments, this cast is outside the try, so a host that does not implement
		// IShopFragmentCommunicator throws here.
		_communicator = (IShopFragmentCommunicator) getActivity();
		_context = getActivity().getApplicationContext();
		initList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shops_topics, container, false);
	}

	private void initList() {
		_progressBar = (ProgressBar) getActivity().findViewById(R.id.progressBar_shop_topics);
		_listview = (ListView) getActivity().findViewById(R.id.list_shops_topics);

		_listview.setFastScrollEnabled(true);
		_adapter = new ArrayAdapterBaseItem(getActivity(), R.layout.item_topic, new BaseItemsList());
		_listview.setAdapter(_adapter);
		_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				try {
					// The category from the arguments is passed on with the topic id.
					if (_adapter.getCount() >= position) {
						int topicId = _adapter.getItem(position).getId();
						_communicator.loadShopsByTopic(topicId, _includeFilter, _excludeFilter, _categorieId);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		_progressBar.setVisibility(View.VISIBLE);
		loadTopicsList();
	}

	/**
	 * Nothing here catches exceptions, so read errors propagate into doInBackground; a topic the
	 * parser can't read is left out.
	 */
	private BaseItemsList loadTopicsListFromJson(String[] includeFilter, String[] excludeFilter) {

		BaseItemsList topicList = new BaseItemsList();
		String topicPath = "";
		String jsonString;

		// The paths are built the same way as the destination paths in SubFragmentShopsAz, using
		// the topics folder.
		if (ProxyUnityToEclispe.Instance().getMapFromAsset()) {
			topicPath = String.format("%s/", JsonParserBase.TOPICS_FOLDER);
			jsonString = FileHelper.ReadFileTextFromAsset(JsonParserBase.jsonFilename, _context);
		} else {
			topicPath = String.format("%s.%s/", ProxyUnityToEclispe.Instance().getMapDirectory(), JsonParserBase.TOPICS_FOLDER);
			jsonString = FileHelper.ReadFileText(String.format("%s.%s", ProxyUnityToEclispe.Instance().getMapDirectory(), JsonParserBase.jsonFilename));
		}

		BaseItem topicTemp = null;
		JsonBuildingParser jsonBuildingparser = new JsonBuildingParser();
		// Topic ids come from the root JSON's "TopicsId" entry.
		ArrayList<String> topicIdLst = jsonBuildingparser.getElementsIdForSpecificItem(jsonString, "TopicsId");
		for (String topicId : topicIdLst) {
			String filePath = String.format("%s/%s.json", topicId, topicId);

			if (ProxyUnityToEclispe.Instance().getMapFromAsset()) {
				String topicJsonString = FileHelper.ReadFileTextFromAsset(topicPath + filePath, _context);
				topicTemp = jsonBuildingparser.getTopicItemFromJson(topicJsonString);

			} else {
				String topicJsonString = FileHelper.ReadFileText(topicPath + filePath);
				topicTemp = jsonBuildingparser.getTopicItemFromJson(topicJsonString);
			}

			// A topic file that is missing or can't be read is skipped.
			if (topicTemp == null)
				continue;

			// With a non-empty include filter, a topic's name must be in it and not in the exclude
			// filter. With include ["A", "B"] and exclude ["B"], only topic "A" is kept. A null or
			// empty include filter keeps every topic and ignores the exclude filter.
			if (includeFilter != null && includeFilter.length > 0) {
				if (Helper.isThatArrayContainsThisString(includeFilter, topicTemp.getName()) && !Helper.isThatArrayContainsThisString(excludeFilter, topicTemp.getName())) {
					topicList.add(topicTemp);
				}
			} else {
				topicList.add(topicTemp);
			}

		}

		return topicList;
	}

	private void loadTopicsList() {

		new AsyncTask<Void, Void, BaseItemsList>() {

			@Override
			protected BaseItemsList doInBackground(Void... arg0) {

				BddMap bdd = new BddMap(_context);
				bdd.open(true);
				// The filters are applied by the database query; the connection is closed before
				// any JSON fallback.
				BaseItemsList topicsList = bdd.getTopics(_includeFilter, _excludeFilter);
				bdd.close();

				if (topicsList == null || topicsList.size() == 0) {
					topicsList = loadTopicsListFromJson(_includeFilter, _excludeFilter);
				}

				return topicsList;
			}

			@Override
			protected void onPostExecute(BaseItemsList result) {
				super.onPostExecute(result);

				// There is no stop flag in this class, so the single retry always runs. The
				// counter is reset only in onActivityCreated.
				if (result.size() == 0 && _attemptLoadListNumber < 1) {
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							loadTopicsList();

						}
					}, 250);

					_attemptLoadListNumber++;

				} else {
					_progressBar.setVisibility(View.GONE);
					// addAll appends to the adapter that initList created.
					_adapter.addAll(result);
					_adapter.notifyDataSetChanged();
				}

			}

		}.execute();
	}
}
