/*
 * Shows a city's films and cinemas, and lets the user drill into the cinemas showing a film and
 * into a cinema's detail, using its own back stack of pages. Each page comes from a background
 * download parsed by an XML2Obj parser. The parser and a title are wrapped in a PageState and
 * posted to mHandler, which pushes it on the pages stack and renders it with showPage. Tab loads
 * clear the stack first, drill-down loads push on top, and goBack pops and re-renders the previous
 * state without downloading again. The cinema detail page needs two downloads, chained by
 * loadCinemaDesc.
 */
package com.ixvilor.group;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvilor.group.mine.adapter.MovieAdapter;
import com.ixvilor.group.mine.domain.CinemaDesc;
import com.ixvilor.group.mine.domain.MovieSchedule;
import com.ixvilor.group.mine.domain.Product;
import com.ixvilor.group.mine.model.IxvilorUrl;
import com.ixvilor.group.mine.parser.XML2Cinema;
import com.ixvilor.group.mine.parser.XML2CinemaDesc;
import com.ixvilor.group.mine.parser.XML2Movie;
import com.ixvilor.group.mine.parser.XML2Obj;
import com.ixvilor.group.mine.utils.Distance;
import com.ixvilor.group.mine.utils.UIUtil;
import com.ixvilor.group.mine.utils.http.HttpAgent;
import com.ixvilor.group.mine.widget.BuyImageView;
import com.ixvilor.group.mine.widget.MovieScheduleLinearLayout;

import java.util.Stack;

/**
 * 电影票：城市的影片和影院两个页签；点影片看放映它的影院和场次（今天、明天、后天），
 * 点影院看影院详情、正在上映的影片和影院的团购。返回键回到上一页
 */
public class MovieTicketActivity extends AutoActivity {
	/** movie_ticket_index：1 影片，2 影院 */
	public static final int INDEX_FILM = 1;
	/**
	 * These values are read from the movie_ticket_index extra and written to
	 * IxvilorApp.curMovieTicketIndex when a tab loads.
	 */
	public static final int INDEX_CINEMA = 2;

	/**
	 * Page kinds serve both as PageState.page and as msg.what. They start at 1 so that none of
	 * them equals MSG_FAIL.
	 */
	private static final int PAGE_FILMS = 1;
	private static final int PAGE_CINEMAS = 2;
	private static final int PAGE_FILM_CINEMAS = 3;
	private static final int PAGE_CINEMA_DESC = 4;

	/**
	 * Sent for any failed download or parse; only a toast is shown and the current page stays.
	 */
	private static final int MSG_FAIL = 0;

	/** 一页：类型、标题和它的数据 */
	static class PageState {
		/**
		 * One of the PAGE_ values, and it decides how showPage casts data and data2.
		 */
		int page;
		String title;
		/**
		 * The parser filled for this page: XML2Movie, XML2Cinema or XML2CinemaDesc.
		 */
		Object data;
		/**
		 * Only used by the cinema detail page, where it holds that cinema's XML2Movie.
		 */
		Object data2;

		PageState(int page, String title, Object data, Object data2) {
			this.page = page;
			this.title = title;
			this.data = data;
			this.data2 = data2;
		}
	}

	/**
	 * The top entry is the page on screen. A tab result clears the stack, so back navigation never
	 * goes past the latest tab page.
	 */
	private Stack<PageState> pages = new Stack<PageState>();
	private boolean isTopFromService = false;
	/**
	 * Selected schedule day: 0 today, 1 tomorrow, 2 the day after. It is reset to 0 each time a
	 * film's cinema list is opened.
	 */
	private int showDay = 0;

	private TextView titleView;
	private Button filmTab;
	private Button cinemaTab;
	private LinearLayout loadLinearLayout;
	private TextView emptyView;
	private ListView listView;
	private View headerView = null;
	/**
	 * Adapter of the latest film-cinemas page. The day tabs call notifyDataSetChanged on it.
	 */
	private CinemaAdapter scheduleAdapter = null;
	private LayoutInflater mInflater;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A download can finish after the activity is destroyed, and such results are dropped.
			if (isDestroyed()) {
				return;
			}
			hideLoadView();
			if (msg.what == MSG_FAIL) {
				UIUtil.showToast(R.string.downdata_timeout);
				return;
			}
			PageState state = (PageState) msg.obj;
			// 打开影片或影院详情时压栈；页签切换时替换
			if (state.page == PAGE_FILMS || state.page == PAGE_CINEMAS) {
				pages.clear();
			}
			pages.push(state);
			showPage(state);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.movie_ticket);
		mInflater = getLayoutInflater();
		// Initialised before any row or header asks for its distance text.
		Distance.instance().init(this);

		Bundle extras = getIntent().getExtras();
		int index = INDEX_FILM;
		if (extras != null) {
			index = extras.getInt("movie_ticket_index", INDEX_FILM);
			isTopFromService = extras.getBoolean("isTopFromService", false);
		}

		titleView = (TextView) findViewById(R.id.movie_title);
		ImageView back = (ImageView) findViewById(R.id.movie_back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				goBack();
			}
		});
		loadLinearLayout = (LinearLayout) findViewById(R.id.movie_loading);
		loadImageView = (ImageView) findViewById(R.id.movie_loading_img);
		emptyView = (TextView) findViewById(R.id.movie_empty);
		listView = (ListView) findViewById(R.id.movie_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header views take list positions, so the position is shifted to an index into
				// the adapter data. Any header position becomes negative, and onListItemClick
				// ignores negative indexes.
				onListItemClick(position - listView.getHeaderViewsCount());
			}
		});

		filmTab = (Button) findViewById(R.id.movie_tab_film);
		filmTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadFilms();
			}
		});
		cinemaTab = (Button) findViewById(R.id.movie_tab_cinema);
		cinemaTab.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadCinemas();
			}
		});

		// Any index other than INDEX_CINEMA opens the films tab.
		if (index == INDEX_CINEMA) {
			loadCinemas();
		} else {
			loadFilms();
		}
	}

	private void loadFilms() {
		IxvilorApp.app.curMovieTicketIndex = INDEX_FILM;
		String url = String.format(IxvilorUrl.urlMovieList, IxvilorApp.app.getCityCode());
		load(url, new XML2Movie(), PAGE_FILMS, getString(R.string.movie_title), null);
	}

	private void loadCinemas() {
		IxvilorApp.app.curMovieTicketIndex = INDEX_CINEMA;
		String url = String.format(IxvilorUrl.urlCinemaList, IxvilorApp.app.getCityCode());
		load(url, new XML2Cinema(), PAGE_CINEMAS, getString(R.string.movie_title), null);
	}

	/**
	 * 后台下载并解析，结果作为新的一页交给 mHandler
	 */
	private void load(final String url, final XML2Obj<?> parser, final int page, final String title, final Object data2) {
		// Without a network nothing is loaded and the current page stays on screen.
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			return;
		}
		showLoadView();
		new Thread() {
			public void run() {
				String xml = IxvilorApp.downUrl(url, 1, true);
				try {
					// A null download is turned into an exception, so it takes the same MSG_FAIL
					// path as a parse error.
					if (xml == null) {
						throw new Exception("no data");
					}
					HttpAgent.parse(xml, parser);
					if (parser instanceof XML2CinemaDesc) {
						// 影院文件里的 <promotion> 是影院的团购
						((XML2CinemaDesc) parser).setProductToList(xml);
					}
					// msg.what equals the page kind, but mHandler reads the page only from the
					// PageState.
					mHandler.sendMessage(mHandler.obtainMessage(page, new PageState(page, title, parser, data2)));
				} catch (Exception e) {
					mHandler.sendEmptyMessage(MSG_FAIL);
				}
			}
		}.start();
	}

	private void showPage(PageState state) {
		titleView.setText(state.title);
		// Each tab button is highlighted only on its own list page, so the drill-down pages leave
		// both unselected.
		filmTab.setSelected(state.page == PAGE_FILMS);
		cinemaTab.setSelected(state.page == PAGE_CINEMAS);
		// A ListView keeps its header views across adapters. The previous page's day tabs or
		// cinema head are therefore removed first, and any new header is added before setAdapter.
		if (headerView != null) {
			listView.removeHeaderView(headerView);
			headerView = null;
		}
		int size = 0;
		switch (state.page) {
		case PAGE_FILMS: {
			XML2Movie movies = (XML2Movie) state.data;
			size = movies.getSize();
			listView.setAdapter(new MovieAdapter(this, movies.getList()));
			break;
		}
		case PAGE_CINEMAS: {
			XML2Cinema cinemas = (XML2Cinema) state.data;
			size = cinemas.getSize();
			listView.setAdapter(new CinemaAdapter(cinemas, false));
			break;
		}
		case PAGE_FILM_CINEMAS: {
			XML2Cinema cinemas = (XML2Cinema) state.data;
			size = cinemas.getSize();
			headerView = createDayTabs();
			listView.addHeaderView(headerView, null, false);
			scheduleAdapter = new CinemaAdapter(cinemas, true);
			listView.setAdapter(scheduleAdapter);
			break;
		}
		case PAGE_CINEMA_DESC: {
			XML2CinemaDesc desc = (XML2CinemaDesc) state.data;
			XML2Movie movies = (XML2Movie) state.data2;
			// The detail page counts as empty only when no cinema description was parsed, even if
			// films are listed.
			size = desc.getCinemaDesc() == null ? 0 : 1;
			if (desc.getCinemaDesc() != null) {
				headerView = createCinemaHead(desc.getCinemaDesc());
				listView.addHeaderView(headerView, null, false);
			}
			listView.setAdapter(new MovieAdapter(this, movies.getList()));
			break;
		}
		}
		emptyView.setVisibility(size == 0 ? View.VISIBLE : View.GONE);
	}

	private void onListItemClick(int position) {
		// An empty stack means nothing is shown yet. A negative position is a header row.
		if (pages.isEmpty() || position < 0) {
			return;
		}
		PageState state = pages.peek();
		String city = IxvilorApp.app.getCityCode();
		switch (state.page) {
		case PAGE_FILMS:
		case PAGE_CINEMA_DESC: {
			// 影片：放映它的影院和场次
			XML2Movie movies = (XML2Movie) (state.page == PAGE_FILMS ? state.data : state.data2);
			String url = String.format(IxvilorUrl.urlMovieCinema, city, movies.getMid(position));
			// A newly opened film always starts its schedule on today.
			showDay = 0;
			load(url, new XML2Cinema(), PAGE_FILM_CINEMAS, movies.getList().get(position).getName(), null);
			break;
		}
		case PAGE_CINEMAS:
		case PAGE_FILM_CINEMAS: {
			// 影院：详情和它正在上映的影片
			final CinemaDesc cinema = ((XML2Cinema) state.data).getList().get(position);
			final String descUrl = String.format(IxvilorUrl.urlCinemaDesc, city, cinema.getCid());
			String moviesUrl = String.format(IxvilorUrl.urlCinemaMovie, city, cinema.getCid());
			loadCinemaDesc(descUrl, moviesUrl, cinema.getName());
			break;
		}
		}
	}

	/**
	 * 先取影院的影片，再取影院详情，合成一页
	 */
	private void loadCinemaDesc(final String descUrl, final String moviesUrl, final String title) {
		if (!IxvilorApp.app.isNetWorkAvailable()) {
			UIUtil.showToast(R.string.no_network);
			return;
		}
		showLoadView();
		new Thread() {
			public void run() {
				XML2Movie movies = new XML2Movie();
				// A failed films download or parse is swallowed, so the detail page still opens
				// with whatever the films parser holds.
				String moviesXml = IxvilorApp.downUrl(moviesUrl, 1, true);
				try {
					if (moviesXml != null) {
						HttpAgent.parse(moviesXml, movies);
					}
				} catch (Exception e) {
				}
				final XML2Movie cinemaMovies = movies;
				// load is posted to mHandler so that its toast, its load view and the start of the
				// second download happen on the UI thread.
				mHandler.post(new Runnable() {
					public void run() {
						load(descUrl, new XML2CinemaDesc(), PAGE_CINEMA_DESC, title, cinemaMovies);
					}
				});
			}
		}.start();
	}

	/** 今天、明天、后天 */
	private View createDayTabs() {
		View tabs = mInflater.inflate(R.layout.movie_day_tabs, null);
		final TextView[] days = { (TextView) tabs.findViewById(R.id.movie_day_0),
				(TextView) tabs.findViewById(R.id.movie_day_1), (TextView) tabs.findViewById(R.id.movie_day_2) };
		for (int i = 0; i < days.length; i++) {
			final int day = i;
			// The initial highlight follows showDay, so re-rendering this page after a back press
			// keeps the chosen day.
			days[i].setSelected(i == showDay);
			days[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDay = day;
					for (int j = 0; j < days.length; j++) {
						days[j].setSelected(j == showDay);
					}
					// Switching days downloads nothing; the rows redraw from the same schedules
					// using the new showDay.
					scheduleAdapter.notifyDataSetChanged();
				}
			});
		}
		return tabs;
	}

	/** 影院详情：图片、名称、地址、电话（点击拨号）、距离和团购 */
	private View createCinemaHead(final CinemaDesc cinema) {
		View head = mInflater.inflate(R.layout.movie_cinema_head, null);
		BuyImageView image = (BuyImageView) head.findViewById(R.id.cinema_img);
		image.setReloadView((ProgressBar) head.findViewById(R.id.cinema_img_prg), (Button) head.findViewById(R.id.cinema_img_btn));
		image.setUrl(cinema.getImg(), IxvilorApp.app.bmLoadSmall, ScaleType.FIT_XY, ScaleType.CENTER);
		addImageView(image);
		((TextView) head.findViewById(R.id.cinema_name)).setText(cinema.getName());
		((TextView) head.findViewById(R.id.cinema_address)).setText(cinema.getAddress());
		((TextView) head.findViewById(R.id.cinema_distance)).setText(getDistance(cinema));
		TextView tel = (TextView) head.findViewById(R.id.cinema_tel);
		tel.setText(cinema.getTel());
		tel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in; the user still has
				// to place the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cinema.getTel())));
			}
		});

		LinearLayout deals = (LinearLayout) head.findViewById(R.id.cinema_deals);
		if (cinema.getProducts() != null && cinema.getProducts().getList() != null) {
			for (final Product product : cinema.getProducts().getList()) {
				View row = mInflater.inflate(R.layout.movie_deal_item, null);
				((TextView) row.findViewById(R.id.movie_deal_title)).setText(product.getMultipagetitle());
				((TextView) row.findViewById(R.id.movie_deal_price)).setText(getString(R.string.str_yuan_sign) + product.getPriceOff());
				row.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// ProductActivity receives no extras here, so the product is handed over
						// through the app-wide curProduct.
						IxvilorApp.app.curProduct = product;
						startActivity(new Intent(MovieTicketActivity.this, ProductActivity.class));
					}
				});
				deals.addView(row);
			}
		}
		// 第一个子视图是布局里的 "团购" 标题
		if (deals.getChildCount() <= 1) {
			// No deal rows were added, so the whole section, title included, is hidden.
			deals.setVisibility(View.GONE);
		}
		return head;
	}

	private String getDistance(CinemaDesc cinema) {
		// The distance runs from the cinema's geo value to the location stored in the user info.
		return Distance.instance().getDistanceText(cinema.getGeo(), IxvilorApp.app.userInfo.getLocation().getLatitude(),
				IxvilorApp.app.userInfo.getLocation().getLongitude());
	}

	/**
	 * 影院一行：名称、地址、距离；withSchedule 时下面是所选那天的场次
	 */
	class CinemaAdapter extends BaseAdapter {
		private XML2Cinema cinemas;
		private boolean withSchedule;

		CinemaAdapter(XML2Cinema cinemas, boolean withSchedule) {
			this.cinemas = cinemas;
			this.withSchedule = withSchedule;
		}

		public int getCount() {
			return cinemas.getSize();
		}

		public Object getItem(int position) {
			return cinemas.getList().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every field, the schedule included, is reset on each call.
			// Otherwise a reused row would keep another cinema's schedule.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.movie_cinema_item, null);
			}
			CinemaDesc cinema = cinemas.getList().get(position);
			((TextView) convertView.findViewById(R.id.cinema_item_name)).setText(cinema.getName());
			((TextView) convertView.findViewById(R.id.cinema_item_address)).setText(cinema.getAddress());
			((TextView) convertView.findViewById(R.id.cinema_item_distance)).setText(getDistance(cinema));
			MovieScheduleLinearLayout scheduleLayout = (MovieScheduleLinearLayout) convertView
					.findViewById(R.id.cinema_item_schedule);
			scheduleLayout.removeAllViews();
			MovieSchedule schedule = cinemas.getSchedule(position);
			// Schedules appear only on the film-cinemas page, and only for cinemas that have one
			// at this position.
			if (withSchedule && schedule != null) {
				scheduleLayout.setVisibility(View.VISIBLE);
				scheduleLayout.ShowMovieSchedule(schedule, showDay);
			} else {
				scheduleLayout.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	@Override
	public void showLoadView() {
		loadLinearLayout.setVisibility(View.VISIBLE);
		super.showLoadView();
	}

	@Override
	public void hideLoadView() {
		super.hideLoadView();
		loadLinearLayout.setVisibility(View.GONE);
	}

	private void goBack() {
		// Going back re-renders the stored parser of the previous page without a new download.
		if (pages.size() > 1) {
			pages.pop();
			showPage(pages.peek());
			return;
		}
		// When the screen was opened from a topic notification, the home screen is started on the
		// way out.
		if (isTopFromService) {
			startActivity(new Intent(this, IndexActivity.class));
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking for repeat count 0 means holding the back key pops only one page.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		hideLoadView();
		pages.clear();
		super.onDestroy();
	}
}
