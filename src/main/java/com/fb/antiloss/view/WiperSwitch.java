/*
 * Draws an on/off switch from three bitmaps and handles touch to move its knob. The view is sized
 * to the on background. onTouch records the finger position in nowX and the state in nowStatus,
 * and onDraw reads both to choose the background and place the knob. A tap without movement flips
 * the state, while a drag sets it by which half the finger is released over. In either case the
 * listener is told the resulting state on release or cancel, whereas setChecked changes state and
 * knob position from code without calling it.
 */
package com.fb.antiloss.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fb.antiloss.R;
import com.fb.antiloss.util.MyLog;

public class WiperSwitch extends View implements View.OnTouchListener{
	private String TAG = WiperSwitch.class.getSimpleName();
	private Bitmap bg_on;// 打开时的背景
	private Bitmap bg_on_measure;// 测量用的滚动图
	private Bitmap bg_off;// 关闭时的背景
	private Bitmap slipper_btn;// 滚动按钮图
	private float nowX;// 现在x的位置
	private OnChangedListener listener;// 监听事件
	private boolean onSlip = false, isFiling = false, nowStatus = false,
			isDown = false;
	private float downX;// 按下时的x值

	/**
	 * 构造方法
	 */
	public WiperSwitch(Context context) {
		super(context);
		init();
	}

	/**
	 * 构造方法
	 */
	public WiperSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 构造方法
	 */
	public WiperSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	public void init() {
		BitmapFactory.Options bfoOptions = new BitmapFactory.Options();
		// Decodes without density scaling, so this copy is only logged; the scaled bg_on sets the
		// view size, the knob limits and the half-width threshold in onDraw.
		bfoOptions.inScaled = false;
		bg_on_measure = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_open, bfoOptions);
		MyLog.i(TAG, "bg_on 宽度为 :  " + bg_on_measure.getWidth());
		bg_on = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_open);
		bg_off = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_close);
		slipper_btn = BitmapFactory.decodeResource(getResources(),
				R.drawable.switch_poiont);

		setOnTouchListener(this);
		this.setWillNotDraw(false);
	}

	/**
	 * 函数作用：设置此视图尺寸
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's measure specs, so the view is always exactly the size of the on
		// bitmap.
		setMeasuredDimension(bg_on.getWidth(), bg_on.getHeight());
	}

	/**
	 * 函数作用：画出视图
	 */
	@SuppressLint({ "DrawAllocation", "DrawAllocation" })
	@Override
	protected void onDraw(Canvas canvas) {
		MyLog.i(TAG, "---------onDraw-----");
		super.onDraw(canvas);
		Matrix matrix = new Matrix();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		// 画出背景
		if (nowX < bg_on.getWidth() / 2) {// 前景图片的一半
			MyLog.e(TAG, "画出关闭时的背景----nowX: "+nowX+"   bg_on.getWidth()/2: "+bg_on.getWidth()/2);
			canvas.drawBitmap(bg_off, matrix, paint);// 画出关闭时的背景
		} else {
			canvas.drawBitmap(bg_on, matrix, paint);// 画出打开时的背景
			MyLog.i(TAG, "------------画出打开时的背景");
		}
		// 画出滑动按钮图片
		float moveX;
		if (onSlip) {// 是否是在滑动状态
		    MyLog.i(TAG, "正在滑动------------");
			// While sliding, the knob is centred on the finger; past the right edge it is held at
			// the width minus half the knob.
			if (nowX >= bg_on.getWidth()){
			    moveX = bg_on.getWidth() - slipper_btn.getWidth() / 2;// 减去滑动按钮的一半
			}else {
			    moveX = nowX - slipper_btn.getWidth() / 2;// 减去滑动按钮的一半
			}
		} else {
			MyLog.i(TAG, "-----停止滑动------------");
			if (nowStatus) {// 根据当前的状态设置滑动按钮的位置
				moveX = bg_on.getWidth() - slipper_btn.getWidth();// 状态为ON
																	// 按钮放到ON上
			} else {
				moveX = 0;// 停止滑动时，按钮放到OFF上
			}
		}
		// 对滑动按钮位置进行判断，避免滑动时出界
		if (moveX < 0) {
			moveX = 0;
		} else if (moveX > bg_on.getWidth() - slipper_btn.getWidth()) {
			moveX = bg_on.getWidth() - slipper_btn.getWidth();
		}
		canvas.drawBitmap(slipper_btn, moveX, 0, paint);
	}

	/**
	 * 函数作用：touch事件响应，改变滑动图标的状态
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Stops scrolling parents from taking over the gesture while the knob is being dragged.
		getParent().requestDisallowInterceptTouchEvent(true);// 请求parent不要拦截事件
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isDown = true;
			// A press outside the bitmap area returns false, so that press is not consumed here.
			if (event.getX() > bg_off.getWidth()
					|| event.getY() > bg_off.getHeight()) {
				return false;
			}
			onSlip = true;
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			// Any movement clears isDown, turning the gesture from a tap into a drag.
			isDown = false;
			nowX = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			// A tap flips the state through setChecked; a drag snaps to on or off depending on
			// whether the release point is in the right half.
			if (isDown) {
				setChecked(!nowStatus);
			} else {
				onSlip = false;
				if (event.getX() >= (bg_on.getWidth() / 2)) {
					nowStatus = true;// 切换成on状态
					nowX = bg_on.getWidth() - slipper_btn.getWidth();
				} else {
					nowStatus = false;// 切换成OFF状态
					nowX = 0;
				}	
			}

			// 改变滑动按钮状态后回掉状态改变事件
			if (listener != null) {
				listener.OnChanged(WiperSwitch.this, nowStatus);
				MyLog.i(TAG, "抬起是否为关闭状态: " + nowStatus);
			}
			break;
		case MotionEvent.ACTION_CANCEL:// Touch 事件未完成时 手机的处理方式
			onSlip = false;
			if (event.getX() >= (bg_on.getWidth() / 2)) {
				nowStatus = true;// 切换成on状态
				nowX = bg_on.getWidth() - slipper_btn.getWidth();
			} else {
				nowStatus = false;// 切换成OFF状态
				nowX = 0;
			}
			
			if (listener != null) {
				MyLog.e(TAG, "touch事件完成时状态  ："+nowStatus);
				listener.OnChanged(WiperSwitch.this, nowStatus);
			}
			break;
		default:
			break;
		}
		// 重新绘制控件
		invalidate();
		return true;
	}

	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * 函数作用：开关状态发生改变时的监听器接口
	 */
	public interface OnChangedListener {
		public void OnChanged(WiperSwitch wiperSwitch, boolean checkState);
	}
	
	public void setChecked(boolean checked){
        if (checked) {
            // For on, nowX is set to the off bitmap's width, and onDraw places the knob at the
            // right end, either from nowStatus or by clamping nowX.
            nowX = bg_off.getWidth();
        } else {
            nowX = 0;
        }
        nowStatus = checked;
        invalidate();
	}
	public boolean isChecked(){
		return nowStatus;
	}

	

}
