/*
 * Custom top bar built from a layout: a title or spinner in the centre, one left action and any
 * number of right actions. Each Action gives an icon or text resource and an onAction callback;
 * buttons are tagged with their Action and share this view as click listener, so onClick
 * dispatches by tag. XML attributes read in the constructor set dividers, upper-case titles,
 * counter visibility, left button style and the left background. Spinner selections are forwarded
 * to every listener added through addOnItemSelectedListener.
 */
package ru.pelraro.fragments.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedList;
import java.util.List;

import org.holoeverywhere.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;


@SuppressLint("FieldGetter")
public class ActionBar extends LinearLayout implements View.OnClickListener {

	/**
	 * A bar button; two actions are equal when both text and icon resources match, which is how
	 * setActionEnabled finds buttons to toggle.
	 */
	public abstract static class Action {

		/**
		 * -1 marks a missing resource; getTextRes returns NO_TEXT unless a subclass overrides it,
		 * so by default an action becomes an image button.
		 */
		private static final int NO_TEXT = -1;
		private static final int NO_ICON = -1;

		private int iconRes = NO_ICON;

		public Action() {

		}

		public Action(int iconRes) {
			this.iconRes = iconRes;
		}

		protected abstract void onAction();

		protected int getIconRes() {
			return iconRes;
		}

		protected int getTextRes() {
			return NO_TEXT;
		}

        @Override
        public int hashCode() {
            int result = 1;

            // Mixes the same two values that equals compares, so equal actions get equal hashes.
            result = 31 * result + (int) (getTextRes() ^ (getTextRes() >>> 32));
            result = 31 * result + (int) (iconRes ^ (iconRes >>> 32));

            return result;
        }

        @Override
        public boolean equals(Object obj) {

            if (obj != null && (obj instanceof Action)) {
                if (obj == this) {
                    return true;
                } else {
                    Action action = (Action) obj;
                    return action.getTextRes() == getTextRes() && action.getIconRes() == getIconRes();
                }
            } else {
                return false;
            }
        }
	}

	private static final int VISIBILITY_GONE = GONE;
	private static final int VISIBILITY_INVISIBLE = INVISIBLE;

	private final LayoutInflater inflater;
	private final LinearLayout topBar;
	private final TextView titleView;
	private final Spinner spinner;
	private final RelativeLayout leftBlock;
	private final LinearLayout rightBlock;
	private final CounterView counterView;
	private int dividerRes;
	private boolean allCaps = false;
	/**
	 * Counter visibility from XML, INVISIBLE when the attribute is absent.
	 */
	private int counterVisibility = 0;
	private boolean useLeftButtons;
	private boolean showLeftBackground;
	/**
	 * Created on the first addOnItemSelectedListener call, so null means no listeners yet.
	 */
	private List<AdapterView.OnItemSelectedListener> itemSelectedListeners;

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		readAttributes(context, attrs);

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		topBar = (LinearLayout) inflater.inflate(R.layout.top_bar, null);
		// The bar is given the action_bar_height dimension as its height, independent of this
		// view's own size.
		addView(topBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources()
				.getDimensionPixelSize(R.dimen.action_bar_height)));

		titleView = (TextView) topBar.findViewById(R.id.title);
		spinner = (Spinner) topBar.findViewById(R.id.spinner);
		leftBlock = (RelativeLayout) topBar.findViewById(R.id.left_block);
		rightBlock = (LinearLayout) topBar.findViewById(R.id.right_block);
		counterView = (CounterView) topBar.findViewById(R.id.counter);

		spinner.setOnItemSelectedListener(spinnerItemListener);

		// reset removes any buttons the layout came with and shows an empty title.
		reset();

		// When the showLeftBackground attribute is false, the left clickable area loses its
		// background.
		if(!showLeftBackground && topBar.findViewById(R.id.left_action_clickable_view) != null){
		    topBar.findViewById(R.id.left_action_clickable_view).setBackgroundDrawable(null);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ActionBar, 0, 0);
		try {
			// Indices follow the ActionBar styleable order; defaults are no divider, no caps,
			// invisible counter, right-style left buttons and left background shown.
			dividerRes = a.getResourceId(0, 0);
			allCaps = a.getBoolean(1, false);
			counterVisibility = a.getInt(2, VISIBILITY_INVISIBLE);
			useLeftButtons = a.getBoolean(3, false);
		    showLeftBackground = a.getBoolean(4, true);
		} finally {
			a.recycle();
		}
	}

	/**
	 * Оберточный слушатель событий onClick на кнопках
	 */
	@Override
	public void onClick(View v) {
		Object tag = v.getTag();
		// Only views tagged with an Action react; any other tag is ignored.
		if (tag instanceof Action) {
			((Action) tag).onAction();
		}
	}

	public void setTitle(int resId) {
		String title = getResources().getString(resId);
		setTitle(title);
	}

	public void setTitle(String title) {
		// Title and spinner share the centre: showing one hides the other.
		spinner.setVisibility(GONE);
		titleView.setVisibility(VISIBLE);
		// toUpperCase uses the device's default locale.
		titleView.setText(allCaps ? title.toUpperCase() : title);
	}

	public void setSpinnerAdapter(SpinnerAdapter a) {
		titleView.setVisibility(GONE);
		spinner.setVisibility(VISIBLE);
		spinner.setAdapter(a);
	}

	public void setSpinnerAdapter(SpinnerAdapter a, int select) {
		setSpinnerAdapter(a);
		// The selection is set after the adapter so the position refers to the new items.
		spinner.setSelection(select);
	}

	public void addOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		if (itemSelectedListeners == null) {
			itemSelectedListeners = new LinkedList<AdapterView.OnItemSelectedListener>();
		}
		itemSelectedListeners.add(listener);
	}

	public void setSpinnerEnabled(boolean enabled) {
		spinner.setEnabled(enabled);
	}

	public Object getSpinnerSelectedItem() {
		return spinner.getSelectedItem();
	}

	private AdapterView.OnItemSelectedListener spinnerItemListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// пересылаем событие колбекам
			if (itemSelectedListeners != null) {
				// Listeners are called in the order they were added.
				for (AdapterView.OnItemSelectedListener l : itemSelectedListeners) {
					l.onItemSelected(parent, view, position, id);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	};

	public void setHtmlTitle(String title) {
		// Only the text changes; title and spinner visibility stay as they are.
		titleView.setText(Html.fromHtml(allCaps ? title.toUpperCase() : title));
	}

	public void setCounter(int count) {
		counterView.setCount(count);
		// A new count can change the counter's width, so a layout pass is requested.
		requestLayout();
	}

	private void updateCounterVisibility() {
		if (counterVisibility == VISIBILITY_GONE) {
			counterView.setVisibility(GONE);
		} else if (counterVisibility == VISIBILITY_INVISIBLE) {
			counterView.setVisibility(INVISIBLE);
		}
	}

	public void setCounterActive(boolean isActive) {
		if (isActive) {
			counterView.setAdMode();
		} else {
			counterView.unsetAdMode();
		}
	}

	public void setActionEnabled(boolean isEnabled, Action action) {
		// Both blocks are searched, so the action may sit on either side.
		setChildrenEnabled(action, leftBlock, isEnabled);
		setChildrenEnabled(action, rightBlock, isEnabled);
	}

	private static void setChildrenEnabled(Action action, ViewGroup parent, boolean isEnabled) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			View child = parent.getChildAt(i);
			if (child.getTag() != null) {
				Object childTag = child.getTag();
				// Matching goes through Action.equals, so any action with the same text and icon
				// resources matches, not only the same instance.
				if (childTag instanceof Action && action.equals(child.getTag())) {
					child.setEnabled(isEnabled);
				}
			}
		}
	}

	/**
	 * Добавить кнопку действия слева
	 */
	public void setLeftAction(Action action) {
		leftBlock.setVisibility(VISIBLE);

		// Only one left action at a time: earlier buttons and dividers go, the counter stays.
		clearLeftBlock();

		View view = topBar.findViewById(R.id.left_action_clickable_view);
		// With left-style buttons clicks go to the layout's left_action_clickable_view; otherwise
		// the new button itself becomes the click target.
		View pushButton = useLeftButtons ? createLeftButton(action) : createRightButton(action);
		if (!useLeftButtons) {
			view = pushButton;
		}
		leftBlock.addView(pushButton, 0, createLeftLayoutParams());

		if (dividerRes != 0) {
			// Index 1 places the divider right after the button, and its RIGHT_OF rule points at
			// the id the button creators set.
			leftBlock.addView(createDivider(), 1, createLeftDividerLayoutParams(action));
		}

		view.setTag(action);
		view.setOnClickListener(this);

		// Setting a left action also sets the counter to zero.
		setCounter(0);
	}

	/**
	 * Добавить кнопки действий справа
	 */
	public void setActions(Action... actions) {
		rightBlock.setVisibility(VISIBLE);
		// Each call replaces all right actions.
		rightBlock.removeAllViews();

		for (Action action : actions) {
			// With a divider resource each button follows its own divider, so two actions give
			// divider, button, divider, button.
			if (dividerRes != 0) {
				rightBlock.addView(createDivider(), createRightDividerLayoutParams());
			}
			View actionView = createRightButton(action);
			actionView.setTag(action);
			actionView.setOnClickListener(this);

			rightBlock.addView(actionView, createRightLayoutParams());
		}
	}

	/**
	 * Создает кнопку, расположенную с левой стороны топбара
	 * 
	 * @return новая кнопка с заданным действием
	 */
	private View createLeftButton(Action action) {
		View button = createActionView(action, R.layout.top_bar_left_image_button, R.layout.top_bar_button_left);
		return button;
	}

	/**
	 * Создает кнопку, расположенную с правой стороны топбара
	 * 
	 * @return новая кнопка с заданным действием
	 */
	private View createRightButton(Action action) {
		View button = createActionView(action, R.layout.top_bar_right_image_button, R.layout.top_bar_button);
		return button;
	}

	private View createActionView(Action action, int iconButtonLayout, int textButtonLayout) {
		return hasTextRes(action) ? createTextButton(action, textButtonLayout) : createImageButton(action,
				iconButtonLayout);
	}

	/** Создает кнопку с изображением */
	private View createImageButton(Action action, int layout) {
		View button = inflater.inflate(layout, topBar, false);
		ImageView imgBtn = (ImageView) button.findViewById(R.id.action_image_btn);
		imgBtn.setImageResource(action.getIconRes());
		// The image gets the icon resource as its id so the left divider can be placed RIGHT_OF
		// it.
		imgBtn.setId(action.getIconRes());
		imgBtn.setTag(action);
		return button;
	}

	/** Создает кнопку с надписью */
	private View createTextButton(Action action, int layout) {
		View button = inflater.inflate(layout, topBar, false);
		Button textBtn = (Button) button.findViewById(R.id.action_btn);
		// The text button gets the text resource as its id, serving the same divider rule.
		textBtn.setId(action.getTextRes());
		textBtn.setText(action.getTextRes());
		return button;
	}

	private boolean hasTextRes(Action action) {
		return action.getTextRes() != Action.NO_TEXT;
	}

	private ViewGroup.LayoutParams createLeftLayoutParams() {
		final RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);
		return buttonParams;
	}

	private ViewGroup.LayoutParams createRightLayoutParams() {
		final LinearLayout.LayoutParams constraint = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		constraint.gravity = Gravity.CENTER_VERTICAL;
		return constraint;
	}

	/**
	 * Создает разделитель
	 */
	private View createDivider() {
		View divider = inflater.inflate(R.layout.top_bar_divider, topBar, false);
		divider.setBackgroundResource(dividerRes);
		return divider;
	}

	private ViewGroup.LayoutParams createLeftDividerLayoutParams(Action actionView) {
		final RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(getResources().getDimensionPixelSize(
				R.dimen.action_bar_divider_width), ViewGroup.LayoutParams.MATCH_PARENT);
		// Anchors to the icon resource when one is set, otherwise to the text resource, matching
		// the ids the button creators assign.
		dividerParams.addRule(RelativeLayout.RIGHT_OF, actionView.getIconRes() == Action.NO_ICON ? actionView.getTextRes()
				: actionView.getIconRes());
		dividerParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_divider_right_margin);
		dividerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin);
		return dividerParams;
	}

	private ViewGroup.LayoutParams createRightDividerLayoutParams() {
		final LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(getResources()
				.getDimensionPixelSize(R.dimen.action_bar_divider_width), ViewGroup.LayoutParams.MATCH_PARENT);
		dividerParams.topMargin = getResources().getDimensionPixelSize(R.dimen.action_bar_divider_top_margin);
		return dividerParams;
	}

	/**
	 * Сброс всего, что возможно сбросить
	 */
	public void reset() {
		clearLeftBlock();
		rightBlock.removeAllViews();
		// Passing an empty title also switches the centre from spinner back to the title view.
		setTitle("");
	}

	private void clearLeftBlock() {
		// Walks backwards so removing a child does not shift the indices still to visit;
		// counterView is kept.
		for (int i = leftBlock.getChildCount() - 1; i >= 0; i--) {
			View view = leftBlock.getChildAt(i);
			if (!view.equals(counterView)) {
				leftBlock.removeView(view);
			}
		}
	}
}
