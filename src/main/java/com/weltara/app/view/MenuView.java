/*
 * A slide-in side menu that shows login or account actions, fixed header and footer entries, and a
 * category list fetched from the server, plus a second panel for one category's children. openMenu
 * resets every panel and slides the menu in. When the slide ends it fetches badge counts and
 * points, then the categories. Each selection first slides the visible panel out and hides the
 * whole view, and only then calls the MenuListener, so the host acts after the menu is gone.
 * setBaseActivity must be called before openMenu, because both requests and the progress display
 * go through that activity.
 */
package com.weltara.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weltara.app.activity.BaseActivity;
import com.weltara.app.constant.TSConstant;
import com.weltara.app.constant.TSLocaleString;
import com.weltara.app.logger.TSLogger;
import com.weltara.app.model.LoginInfo;
import com.weltara.app.network.NetworkManager;
import com.weltara.app.network.SuccessListener;
import com.weltara.app.util.TSUtil;
import com.weltara.beta.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MenuView extends RelativeLayout {
	/**
	 * Receives every selection; all calls are skipped while it is null, so the menu still opens
	 * and closes without one.
	 */
	private MenuListener listener;
	
	private LinearLayout menuLayout;
	private RelativeLayout beforeLoginLayout;
	private LinearLayout afterLoginLayout;
	private RelativeLayout pointLayout;
	private ImageView myNewImage, likeImage, messageNewImage, recentImage, recentImage2, recentNewImage;
	private TextView myText, likeText, recentText, nameText, pointText;
	private ListView menuList;
	private MenuAdapter menuAdapter;
	
	private LinearLayout categoryLayout;
	private TextView categoryTitleText;
	private ListView categoryList;
	
	/**
	 * Rebuilt on every setupAdapters call; it holds the synthetic "All" row followed by the chosen
	 * category's children.
	 */
	private CategoryAdapter categoryAdapter;
	
	public MenuView(Context context) {
		super(context);
		initViews();
	}
	
	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public MenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}
	
	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public MenuView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		initViews();
	}

	/**
	 * Every constructor runs this, so views and click handlers exist before any caller can reach
	 * openMenu or closeMenu.
	 */
	private void initViews() {
		inflate(getContext(), R.layout.layout_menu, this);
		
		// Reached only by touches outside both panels, because the panels consume their own
		// touches; a press there slides out whichever panel is showing.
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					closeMenu(menuLayout.getVisibility() == View.VISIBLE ? menuLayout : categoryLayout);
				}
				return true;
			}
		});
		
		menuLayout = (LinearLayout) findViewById(R.id.view_menu);
		beforeLoginLayout = (RelativeLayout) findViewById(R.id.layout_before_login);
		afterLoginLayout = (LinearLayout) findViewById(R.id.layout_after_login);
		pointLayout = (RelativeLayout) findViewById(R.id.layout_point);
		myNewImage = (ImageView) findViewById(R.id.image_my_new);
		likeImage = (ImageView) findViewById(R.id.image_like);
		likeText = (TextView) findViewById(R.id.text_like);
		messageNewImage = (ImageView) findViewById(R.id.image_message_new);
		recentImage = (ImageView) findViewById(R.id.image_recent);
		recentImage2 = (ImageView) findViewById(R.id.image_recent2);
		recentText = (TextView) findViewById(R.id.text_recent);
		recentNewImage = (ImageView) findViewById(R.id.image_recent_new);
		nameText = (TextView) findViewById(R.id.text_name);
		pointText = (TextView) findViewById(R.id.text_point);
		categoryLayout = (LinearLayout) findViewById(R.id.view_category);
		categoryTitleText = (TextView) findViewById(R.id.text_category_title);
		menuList = (ListView) findViewById(R.id.list_menu);
		categoryList = (ListView) findViewById(R.id.list_category);
		myText = (TextView) findViewById(R.id.tv_my);
		myText.setText(TSLocaleString.getMy());
		
		// Returning true keeps taps inside the panel from falling through to the root listener,
		// which would close the menu.
		menuLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		categoryLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		
		
		// 로그인/가입하기 텍스트 넣기
		((Button)findViewById(R.id.button_login)).setText(TSLocaleString.getLogin());
		
		// Each button below follows the same pattern: slide the menu panel out, hide this view,
		// and only then call the matching listener method.
		findViewById(R.id.button_login).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectLogIn();
						}
					}
				});
			}
		});
		// 가입하기
		((Button)findViewById(R.id.button_joinin)).setText(TSLocaleString.getJoinin());

		findViewById(R.id.button_joinin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectJoinIn();
						}
					}
				});
			}
		});
		
		findViewById(R.id.layout_my).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectMy();
						}
					}
				});
			}
		});
		
		findViewById(R.id.layout_like).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectMessage();
						}
					}
				});
			}
		});
		
		findViewById(R.id.layout_recent).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectNotification();
						}
					}
				});
			}
		});
		
		findViewById(R.id.button_charge).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMenu(menuLayout, new CloseMenuListener() {
					@Override
					public void afterCloseAction() {
						if (listener != null) {
							listener.selectCharge();
						}
					}
				});
			}
		});
		
		// Swaps back to the main panel without animation and without calling the listener.
		findViewById(R.id.button_menu_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				menuLayout.setVisibility(View.VISIBLE);
				categoryLayout.setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.image_logo).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Tapping the category title reports the parent category's cateSeq, the same value as its
		// "All" row.
		findViewById(R.id.layout_category_title).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// selectedCategoryIndex is valid here because this panel only becomes visible
				// after a category row set it; cateSeq must be stored as an Integer for the cast
				// to succeed.
				int categorySeq = (int)menuAdapter.categories.get(selectedCategoryIndex).get("cateSeq");
				closeMenu(categoryLayout, categorySeq);
			}
		});
		
		setupAdapters();
	}
	
	/**
	 * Creates fresh adapters with an empty category list; openMenu calls this again, so categories
	 * from an earlier opening are dropped until loadCategories refills them.
	 */
	private void setupAdapters() {
		menuAdapter = new MenuAdapter(getContext(), 0);
		// The header count fixes where category rows start, and every index calculation below
		// depends on it.
		menuAdapter.headerTitles = new String[]{TSLocaleString.getHome(), TSLocaleString.getNew(), TSLocaleString.getBrand(), TSLocaleString.getTrend()};
		menuAdapter.footerTitles = new String[]{TSLocaleString.getGuide(), TSLocaleString.getInc()};
		menuAdapter.categories = new ArrayList<HashMap<String,Object>>();
		menuList.setAdapter(menuAdapter);
		menuList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows run as headers, then categories, then footers; with 4 headers and 3
				// categories, positions 4 to 6 are categories, so position 5 opens category index
				// 1.
				if (position >= menuAdapter.headerTitles.length && position < menuAdapter.categories.size() + menuAdapter.headerTitles.length) {
					categoryTitleText.setText((String)menuAdapter.categories.get(position - menuAdapter.headerTitles.length).get("cateName"));
					menuLayout.setVisibility(View.GONE);
					categoryLayout.setVisibility(View.VISIBLE);
					selectedCategoryIndex = position - menuAdapter.headerTitles.length;
					
					// The previous children are cleared first, so a category whose childNodes is
					// not a list shows an empty panel rather than stale rows.
					categoryAdapter.clear();
					if (menuAdapter.categories.get(selectedCategoryIndex).get("childNodes") instanceof ArrayList<?>) {
						HashMap<String,Object> map = new HashMap<String,Object>();
						Integer categorySeq = (Integer) menuAdapter.categories.get(selectedCategoryIndex).get("cateSeq");
						// The synthetic first row carries the parent's own cateSeq, so picking it
						// selects the whole category; CategoryAdapter gives row 0 its own layout.
						map.put("cateName", "All");
						map.put("cateSeq", categorySeq);
						categoryAdapter.add(map);
						categoryAdapter.addAll((ArrayList<HashMap<String, Object>>)menuAdapter.categories.get(selectedCategoryIndex).get("childNodes"));
					}
					
					categoryAdapter.notifyDataSetChanged();
				} 
				// 가이드, 고객센터 메뉴
				else if (position >= menuAdapter.headerTitles.length) {
					closeMenu(menuLayout, position - menuAdapter.categories.size());
				}
				else {
					// Header rows pass their position unchanged, 0 to 3 for four headers.
					closeMenu(menuLayout, position);
				}
			}
		});
		
		categoryAdapter = new CategoryAdapter(getContext(), 0, new ArrayList<HashMap<String,Object>>());
		categoryList.setAdapter(categoryAdapter);
		categoryList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Child rows and the "All" row report their cateSeq to selectCategory, not their
				// row position.
				int categorySeq = (int)categoryAdapter.getItem(position).get("cateSeq");
				closeMenu(categoryLayout, categorySeq);
			}
		});
	}
	
	private LoginInfo loginInfo;
	public JSONObject recentInfo = null; 
	/**
	 * Runs when the opening slide ends. chat.messageCount must be present, while notificationCnt
	 * and point fall back to 0 when missing.
	 */
	private void loadLoginInfo() {
		activity.showProgress();
		NetworkManager.getInstance().requestUrl(activity, "/app/v1/loginInfo", null, new SuccessListener() {
			@Override
			public void onSuccess(JSONObject result) throws JSONException {
				JSONObject data = result.getJSONObject("data");
				
				int messgeNewCount = data.getJSONObject("chat").getInt("messageCount");
				int recentNewCount = 0;
				int point = 0;
				
				try {
					recentNewCount = data.getJSONObject("notification").getInt("notificationCnt");
					TSLogger.e("notificationCnt : " + recentNewCount);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					point = data.getInt("point");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				activity.hideProgress();
				pointText.setText(point + "");
				// The badges are only shown while a login was read at openMenu time; otherwise
				// they stay hidden as openMenu left them.
				if (loginInfo != null) {
					messageNewImage.setVisibility(messgeNewCount > 0 ? View.VISIBLE : View.GONE);
				}
				if (loginInfo != null) {
					recentNewImage.setVisibility(recentNewCount > 0 ? View.VISIBLE : View.GONE);
				}
				
				// Categories are requested only after this response succeeds, so the two requests
				// never overlap.
				loadCategories();
			}
		});
	}
	
	/**
	 * Replaces the adapter's list with the converted "categories" array from the response and
	 * redraws the menu rows.
	 */
	private void loadCategories() {
		activity.showProgress();
		NetworkManager.getInstance().requestUrl(activity, "/app/v1/cateInfo", null, new SuccessListener() {
			@Override
			public void onSuccess(JSONObject result) throws JSONException {
				activity.hideProgress();
				menuAdapter.categories = (ArrayList<HashMap<String, Object>>) (java.util.List) TSUtil.fromJson(((JSONObject) result.get("data")).getJSONArray("categories"));
				menuAdapter.notifyDataSetChanged();
			}
		});
	}
	
	private int pendingIndex;
	/**
	 * Must be called before openMenu; loadLoginInfo and loadCategories use this activity for the
	 * requests and the progress display.
	 */
	public void setBaseActivity(BaseActivity activity) {
		this.activity = activity;
	}
	
	private String currentTag;
	private BaseActivity activity;
	private int selectedCategoryIndex;
	private boolean isBuyer;
	
	/**
	 * Resets all panel state on each call, because closeMenu leaves panels hidden or shifted and
	 * badges from an earlier opening would otherwise remain.
	 */
	public void openMenu() {
		setupAdapters();
		loginInfo = TSConstant.getLoginInfo();
		currentTag = null;
		isBuyer = loginInfo != null && "BUYER".equals(loginInfo.type);
		
		setVisibility(View.VISIBLE);
		pendingIndex = 0;
		menuLayout.setVisibility(View.VISIBLE);
		categoryLayout.setVisibility(View.GONE);
		// Exactly one of the two account areas is shown, chosen by whether a login is stored.
		beforeLoginLayout.setVisibility(loginInfo != null ? View.GONE : View.VISIBLE);
		afterLoginLayout.setVisibility(loginInfo != null ? View.VISIBLE : View.GONE);
		pointLayout.setVisibility(View.GONE);
		pointText.setText("0");
		nameText.setText(loginInfo != null ? loginInfo.userId : "");
		messageNewImage.setVisibility(View.GONE);
		myNewImage.setVisibility(View.GONE);
		recentImage2.setVisibility(View.GONE);
		recentNewImage.setVisibility(View.GONE);
		
		// 로그인 상태일 때 메뉴 아이콘과 문구 변경
		if (loginInfo != null) {
			myText.setText(TSLocaleString.getMy());
			likeImage.setImageResource(R.drawable.sidemenu_icon_msg);
			likeText.setText(TSLocaleString.getMessage());
			recentImage.setImageResource(R.drawable.sidemenu_icon_noti);
			recentText.setText(TSLocaleString.getNotification());
		}
		
		// closeMenu leaves the category panel shifted off-screen, so its offset is cleared here
		// for its next use.
		categoryLayout.setTranslationX(0);
		// The menu starts one width to the left and slides to 0; if it has not been laid out yet
		// its width is 0 and it simply appears.
		menuLayout.setTranslationX(-menuLayout.getWidth());
		// A view's animator keeps its last listener, so each open and close sets its own listener
		// to replace the previous one.
		menuLayout.animate().translationX(0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				loadLoginInfo();
			}
		});
	}
	
	public interface CloseMenuListener {
		void afterCloseAction();
	}
	
	/**
	 * Slides the panel out and hides this view without notifying anyone.
	 */
	public void closeMenu(final View view) {
		closeMenu(view, null);
	}

	
	/**
	 * Moves the view left by its own width, then hides the whole MenuView and runs the callback;
	 * nothing happens until the animation ends.
	 */
	public void closeMenu(final View view, final CloseMenuListener closeListener) {
		final ViewPropertyAnimator anim = view.animate().translationX(-view.getWidth());
		anim.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				MenuView.this.setVisibility(View.GONE);
				if (closeListener != null) {
					closeListener.afterCloseAction();
				}
			}
		});
	}
	
	
	/**
	 * The index is a menu position when the menu panel closes and a cateSeq when the category
	 * panel closes; the view passed in decides which listener method receives it.
	 */
	public void closeMenu(final View view, final int index) {
		ViewPropertyAnimator anim = view.animate().translationX(-view.getWidth());
		anim.setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				MenuView.this.setVisibility(View.GONE);
				if (listener != null) {
					if (view == menuLayout) {
						listener.selectMenu(index);
					}
					else {
						listener.selectCategory(index);
					}
				}
			}
		});
	}
	
	public void setMenuListener(MenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Every selection is delivered through this interface, and each call happens after the menu
	 * has already been hidden.
	 */
	public static interface MenuListener {
		void selectMenu(int index);
		void selectCategory(int categorySeq);
		void selectLogIn();
		void selectJoinIn();
		void selectMy();
		void selectLike();
		void selectMessage();
		void selectRecent(String goodSeq);
		void selectNotification();
		void selectCharge();
		void selectChangeIp();
	}
	
	/**
	 * The base ArrayAdapter stays empty; getCount and getView read the three public fields
	 * instead, and all three must be non-null before the list draws.
	 */
	class MenuAdapter extends ArrayAdapter<String> {
		public MenuAdapter(Context context, int resource) {
			super(context, resource);
		}
		
		public ArrayList<HashMap<String,Object>> categories;
		public String[] headerTitles;
		public String[] footerTitles;
		
		/**
		 * With 4 headers, 2 footers and 3 categories there are 9 rows.
		 */
		@Override
		public int getCount() {
			return headerTitles.length + footerTitles.length + categories.size();
		}

		/**
		 * A new row is inflated on every call and convertView is not used, so a row of the other
		 * layout is never reused by mistake; category rows use the arrow layout.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			if (position >= headerTitles.length && position <= headerTitles.length + categories.size() - 1) {
				view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_list_arrow_menu, null, true);
			}
			else {
				view = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_list_menu, null, true);
			}
			
			TextView titleText = (TextView) view.findViewById(R.id.text_menu_title);
			View topLine = view.findViewById(R.id.view_top_line);
			View bottomLine = view.findViewById(R.id.view_bottom_line);
			
			// The title's parent must be a LinearLayout in both row layouts for this cast; the
			// fresh row is not yet laid out, so editing these params in place takes effect.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleText.getLayoutParams();
			// The null checks let a row layout without these lines still render.
			if (topLine != null) {
				topLine.setVisibility(View.GONE);
			}
			if (bottomLine != null) {
				bottomLine.setVisibility(View.GONE);
			}
			
			if (position < headerTitles.length) {
				titleText.setText(headerTitles[position]);
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				titleText.setTextColor(Color.WHITE);
				titleText.setTypeface(null, Typeface.BOLD);
			}
			else if (position >= headerTitles.length && position <= headerTitles.length + categories.size() - 1) {
				titleText.setText((String)categories.get(position - headerTitles.length).get("cateName"));
				titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				titleText.setTextColor(Color.WHITE);
				titleText.setTypeface(null, Typeface.BOLD);
			} else {
				titleText.setText(footerTitles[position - headerTitles.length - categories.size()]);
				// Only the very last footer row is drawn small, grey and normal weight; every
				// other row is white, bold and 16dp.
				if (position == headerTitles.length + footerTitles.length + categories.size() - 1) {
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
					titleText.setTextColor(Color.parseColor("#AEAEAE"));
					titleText.setTypeface(null, Typeface.NORMAL);
				} else {
					titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
					titleText.setTextColor(Color.WHITE);
					titleText.setTypeface(null, Typeface.BOLD);
				}
			}
			
			// Margins mark group boundaries: 31dp above the first row, 18.5dp above the first
			// category and the first footer, 50dp above later footers, and 9.5dp elsewhere.
			if (position == 0) {
				params.topMargin = (int) TSUtil.convertDpToPixel(getContext(), 31);
			}
			else if (position == headerTitles.length) {
				if (topLine != null) {
					topLine.setVisibility(View.VISIBLE);
				}
				params.topMargin = (int) TSUtil.convertDpToPixel(getContext(), 18.5f);
			}
			else if (position == headerTitles.length + categories.size()) {
				params.topMargin = (int) TSUtil.convertDpToPixel(getContext(), 18.5f);
			}
			else if (position > headerTitles.length + categories.size()) {
				params.topMargin = (int) TSUtil.convertDpToPixel(getContext(), 50);
			}
			else {
				// The last category row draws the bottom line, closing the category group; a
				// single category takes the branch above instead and gets only the top line.
				if (position == headerTitles.length + categories.size() - 1) {
					if (bottomLine != null) {
						bottomLine.setVisibility(View.VISIBLE);
					}
				}
				params.topMargin = (int) TSUtil.convertDpToPixel(getContext(), 9.5f);
			}
			
			params.leftMargin = (int) TSUtil.convertDpToPixel(getContext(), 22);
			
			// Category rows keep a 5dp right margin, which leaves room for the arrow layout, while
			// all other rows keep 22dp.
			if (position >= headerTitles.length && position < headerTitles.length + categories.size()) {
				params.rightMargin = (int) TSUtil.convertDpToPixel(getContext(), 5);
			}
			else {
				params.rightMargin = (int) TSUtil.convertDpToPixel(getContext(), 22);
			}
			
			if (position >= headerTitles.length + categories.size()) {
				params.bottomMargin = (int) TSUtil.convertDpToPixel(getContext(), 8.5f);
			}
			else {
				params.bottomMargin = (int) TSUtil.convertDpToPixel(getContext(), 9.5f);
			}
			
			return view;
		}
	}
	
	/**
	 * Row 0 is always the synthetic "All" entry that the menu click handler adds before the
	 * children.
	 */
	class CategoryAdapter extends ArrayAdapter<HashMap<String,Object>> {
		public CategoryAdapter(Context context, int resource, ArrayList<HashMap<String,Object>> categories) {
			super(context, resource, categories);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			if (position == 0) {
				v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_list_category_top, null, true);
			} else {
				v = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_list_category, null, true);
			}
			
			((TextView)v.findViewById(R.id.text_menu_title)).setText((String)getItem(position).get("cateName"));
			
			return v;
		}
	}
}
