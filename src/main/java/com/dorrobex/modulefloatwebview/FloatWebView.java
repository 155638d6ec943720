/*
 * Shows a web page in a system overlay window that floats above other apps, and lets both Java
 * callers and the page's own JavaScript move, resize, hide, pin or remove it. Each window is
 * registered by name in a static map shared by all windows. JavaScript calls come in through the
 * "floatWebView" bridge, which looks up the target window by name and posts a numbered message to
 * that window's main-looper Handler; the Handler then calls the matching setter. Each setter edits
 * layoutParams and pushes it to the WindowManager only while status is true, that is, between a
 * successful addView and remove(). Windows created from an Activity start the foreground service
 * once, and removing the last registered window stops it.
 */
package com.dorrobex.modulefloatwebview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FloatWebView {
    /**
     * Bound to the main looper, so every WindowManager and WebView change asked for by the
     * JavaScript bridge runs on the UI thread. msg.what picks the action: 0 removes, 1 shows and 2
     * hides the window. Values 3 to 10 call a setter with an argument read from the JSON in
     * msg.obj, which defaults to 0 or false when the key is missing. Value 11 forwards a page
     * event to the module callback.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(final Message msg) {
            // The bridge sends what 0 to 2 with sendEmptyMessage, so obj is null for them; only
            // cases 3 to 11 read paramObj.
            JSONObject paramObj = (JSONObject) msg.obj;
            switch (msg.what) {
                case 0:// 移除窗口
                    remove();
                    // Drops anything still queued for this window, such as an offset posted just
                    // after the remove request, so it never acts on the destroyed view.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case 1:// 显示窗口
                    show();
                    break;
                case 2:// 隐藏窗口
                    hide();
                    break;
                case 3:// 偏移
                    offsetXY(paramObj.optInt("x", 0), paramObj.optInt("y", 0));
                    break;
                case 4:// 设置Size
                    viewSize(paramObj.optInt("w", 0), paramObj.optInt("h", 0));
                    break;
                case 5:// 窗口是否不接收触摸事件
                    noTouch(paramObj.optBoolean("noTouch", false));
                    break;
                case 6:// 窗口是否可移出界面
                    noLimit(paramObj.optBoolean("noLimit", false));
                    break;
                case 7:// 窗口是否显示在界面中央，当value==true时系统会改变layoutParams的gravity
                    center(paramObj.optBoolean("center", false));
                    break;
                case 8:// 焦点是否可以传递给窗口
                    canFocus(paramObj.optBoolean("canFocus", false));
                    break;
                case 9:// 窗口是否跟随手指拖动
                    followTouch(paramObj.optBoolean("followTouch", false));
                    break;
                case 10:// 是否吸附屏幕两侧
                    stickSide(paramObj.optBoolean("stickSide", false));
                    break;
                case 11:// 下发事件
                    JSONObject ret = new JSONObject();
                    String eventName = paramObj.optString("eventName", null);
                    // An event without eventName is dropped without any callback.
                    if (eventName == null) return;
                    try {
                        ret.put("status", true);
                        ret.put("msg", "event");
                        ret.put("eventName", eventName);
                        ret.put("data", paramObj.optJSONObject("data"));
                        // The callback payload looks like {status:true, msg:"event",
                        // eventName:"tap", data:{...}}. Because org.json's put removes the key
                        // when given null, "data" is left out when the page sent no object.
                        moduleContext.success(ret, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    /**
     * Always the same object as webView (assigned in the constructor); every WindowManager call
     * uses it.
     */
    private View view;
    public WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
    public DisplayMetrics displayMetrics = new DisplayMetrics();
    public WebView webView = null;
    public WindowManager windowManager = null;
    public Context mContext = null;
    /**
     * True only after addView succeeded and until remove(). Every updateViewLayout is gated on it,
     * because updating a view that isn't attached throws.
     */
    public boolean status = false;
    /**
     * Read by the touch listener on finger lift.
     */
    public boolean needStickSide = false;
    /**
     * Read by the touch listener; when false, drag events are ignored.
     */
    public boolean needFollowTouch = false;
    /**
     * Static registry keyed by window name. The JavaScript of any window can reach any other
     * window through it, by name.
     */
    public static Map<String, FloatWebView> windowList = new HashMap<String, FloatWebView>();
    public String _thisName;
    public UZModuleContext moduleContext;
    /**
     * Static so the foreground service is started once for all windows, not once per window.
     */
    public static boolean openService = false;
    /**
     * Written by FloatWebViewService on orientation changes. stickSideAction uses it because
     * displayMetrics is captured only once, in the constructor.
     */
    public static boolean isPortrait = true;
    /**
     * Origin (scheme and authority) the page may navigate within; Uri.EMPTY when no url was given.
     */
    private Uri home;

    /**
     * Builds and configures the WebView, sets up the overlay layout and the drag handling, then
     * attaches the window and registers it. If attaching fails, it shows a toast and destroys the
     * WebView; the object is then not registered and status stays false.
     */
    public FloatWebView(Context context, final UZModuleContext uzModuleContext, String thisName, String url) {
        _thisName = thisName;
        mContext = context;
        moduleContext = uzModuleContext;
        home = url == null ? Uri.EMPTY : Uri.parse(url);

        webView = new WebView(mContext);
        // Loading starts before the window is attached.
        webView.loadUrl(url);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);// 打开js支持
        webSettings.setDatabaseEnabled(true); //开启数据库存储
        webSettings.setDefaultTextEncodingName("utf-8");// 设置字符编码
        webSettings.setDomStorageEnabled(true);//开启本地DOM存储功能
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setAppCacheEnabled(true);// 设置允许缓存
        webView.setBackgroundColor(Color.TRANSPARENT);
        Drawable background = webView.getBackground();
        if (background != null) {
            background.setAlpha(0);
        }

        // Exposes WebViewJsInterface to page scripts as window.floatWebView. Each bridge method
        // takes a JSON string holding the target window's "name".
        webView.addJavascriptInterface(new WebViewJsInterface(), "floatWebView");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based overload only acts on API 24 and above; older platforms go
                // through the String overload below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri requestUrl = request.getUrl();
                    follow(view, String.valueOf(requestUrl));
                }
                // Returning true always cancels the WebView's own navigation; follow() either
                // loads the URL in place or hands it to another app.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                follow(view, url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
        });

        view = webView;
        // 获取WindowManager
        windowManager = (WindowManager) mContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // Metrics are read once, so later rotation doesn't refresh them.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // 设置悬浮窗类型
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The overlay type depends on API level: TYPE_APPLICATION_OVERLAY on 26 and above,
            // TYPE_TOAST on 19 to 22, and TYPE_PHONE otherwise.
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }

        //设置包名
        layoutParams.packageName = mContext.getPackageName();
        // 设置窗口标志
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        // 设置窗口width/height
        layoutParams.width = (int) (displayMetrics.widthPixels * 0.6);
        // The default size is 60% of each screen dimension; for example, 1080×2340 gives 648×1404.
        layoutParams.height = (int) (displayMetrics.heightPixels * 0.6);
        // 设置窗口出现位置，这样可以根据用户的拖动来变动
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 设置透明度
        layoutParams.format = PixelFormat.TRANSLUCENT;

        // Drag handling. It returns false in every case, so the WebView still gets each touch for
        // scrolling and clicks.
        view.setOnTouchListener(new View.OnTouchListener() {
            private int downX = 0;
            private int downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!needFollowTouch) return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) event.getRawX();
                        int moveY = (int) event.getRawY();
                        // Moves the window by the change since the last event, then makes the
                        // current point the new reference. Example: down at raw x 100, move to 130
                        // shifts x by 30, and a next move to 140 adds 10 more.
                        layoutParams.x += moveX - downX;
                        layoutParams.y += moveY - downY;
                        if (status) {
                            windowManager.updateViewLayout(view, layoutParams);
                        }
                        downX = moveX;
                        downY = moveY;
                        break;
                    case MotionEvent.ACTION_UP:
                        // On finger lift, snaps the window to the nearer side when enabled.
                        if (needStickSide) {
                            stickSideAction();
                        }
                        break;
                }
                return false;
            }
        });
        try {
            // 检查是否存在同名窗口，如果存在移除列表中的窗口
            if (windowList.containsKey(thisName)) windowList.get(thisName).remove();
            // 添加对象
            windowManager.addView(view, layoutParams);
            // Registration happens only after addView succeeds. The earlier window with the same
            // name has already been removed above, so it is gone even if addView throws.
            windowList.put(thisName, this);
            status = true;

            // The service is started only from an Activity context, and only once across all
            // windows.
            if (!openService && mContext instanceof Activity) {
                Intent intent = new Intent(mContext, FloatWebViewService.class);
                mContext.startService(intent);
                openService = true;
            }
        } catch (Exception e) {
            // Any exception from adding the window lands here; the message asks the user to check
            // the overlay permission.
            Toast.makeText(mContext, "添加悬浮窗失败！！！！！！请检查悬浮窗权限", Toast.LENGTH_SHORT).show();
            webView.destroy();
        }
    }

    // 只在窗口页面的源(协议、主机、端口)内跳转，其他地址交给系统浏览器打开，不让它们使用floatWebView接口
    private void follow(WebView view, String url) {
        Uri to = Uri.parse(url);
        if (TextUtils.equals(home.getScheme(), to.getScheme()) && TextUtils.equals(home.getAuthority(), to.getAuthority())) {
            view.loadUrl(url);
        } else {
            // NEW_TASK is required because mContext may not be an Activity.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, to).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    // 偏移
    public FloatWebView offsetXY(int x, int y) {
        // Pixel position measured from the corner set by gravity; under CENTER gravity it is the
        // offset from the screen center.
        layoutParams.x = x;
        layoutParams.y = y;
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    // 设置webView尺寸
    public FloatWebView viewSize(int w, int h) {
        // Pixels. LayoutParams also accepts MATCH_PARENT (-1) and WRAP_CONTENT (-2) here.
        layoutParams.width = w;
        layoutParams.height = h;
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    public FloatWebView noLimit(boolean value) {
        if (value) {
            // Lets the window extend past the screen edges.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    public FloatWebView center(boolean value) {
        if (value) {
            // Resets x and y so the window sits exactly centered. Switching back to LEFT|TOP keeps
            // x and y, which are then measured from the top-left corner.
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.x = 0;
            layoutParams.y = 0;
        } else {
            layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        }
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    public FloatWebView noTouch(boolean value) {
        if (value) {
            // Touches pass through to whatever lies below, so dragging stops working too.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    public FloatWebView canFocus(boolean value) {
        if (value) {
            // The logic is inverted: true clears FLAG_NOT_FOCUSABLE so the window can take key
            // input, such as typing into page fields.
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        if (status) windowManager.updateViewLayout(view, layoutParams);
        return this;
    }

    public FloatWebView followTouch(boolean value) {
        // Only sets the flag read by the touch listener, so no layout update is needed.
        needFollowTouch = value;
        return this;
    }

    public FloatWebView stickSide(boolean value) {
        needStickSide = value;
        if (value) {
            // Snaps right away when turned on; after that, it snaps again on every drag release.
            stickSideAction();
        }
        return this;
    }

    /**
     * Animates layoutParams.x over 300 ms to the nearer screen side, using the view's current
     * width. With LEFT|TOP gravity, screenWidth 1080 and width 648, the midpoint is 216, so x=100
     * goes to 0 and x=300 goes to 432. With CENTER gravity, the sides are at ±216, so positive x
     * goes to 216 and any other x goes to -216.
     */
    private void stickSideAction() {
        int width = view.getWidth();
        // Picks whichever of the width and height captured at startup is the current horizontal
        // extent.
        int screenWidth = isPortrait ? displayMetrics.widthPixels : displayMetrics.heightPixels;
        int fromMargin = layoutParams.x;
        int toMargin;

        if (layoutParams.gravity == Gravity.CENTER) {
            double xC = fromMargin > 0 ? screenWidth - width : width - screenWidth;
            toMargin = (int) (0.5 * xC);
        } else {
            double xS = (screenWidth - width) * 0.5;
            toMargin = fromMargin <= xS ? 0 : (screenWidth - width);

        }

        ValueAnimator animator = ValueAnimator.ofInt(fromMargin, toMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Checked on every frame, so an animation still running after remove() doesn't
                // touch the detached view.
                if (status) {
                    int x = (Integer) animation.getAnimatedValue();
                    layoutParams.x = x;
                    windowManager.updateViewLayout(view, layoutParams);
                }
            }
        });
        animator.setDuration(300);
        animator.start();
    }

    public FloatWebView show() {
        // Changes only visibility; the window stays attached and registered, and layout setters
        // still apply.
        view.setVisibility(View.VISIBLE);
        return this;
    }

    public FloatWebView hide() {
        view.setVisibility(View.INVISIBLE);
        return this;
    }

    /**
     * Sets status to false first, so gated updates and running animations stop before the view is
     * detached and destroyed. It then unregisters the window, stopping the service when no windows
     * remain.
     */
    public FloatWebView remove() {
        status = false;
        windowManager.removeView(view);
        webView.destroy();
        windowList.remove(_thisName);
        if (windowList.size() == 0 && openService && mContext instanceof Activity) {
            Intent intent = new Intent(mContext, FloatWebViewService.class);
            mContext.stopService(intent);
            openService = false;
        }
        mHandler.removeCallbacksAndMessages(null);
        return this;
    }

    /**
     * Reflects visibility only, not whether the window is still attached.
     */
    public boolean isShow() {
        return view.getVisibility() == View.VISIBLE;
    }

    private class WebViewJsInterface {
        @JavascriptInterface
        public void remove(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) windowList.get(name).mHandler.sendEmptyMessage(0);
        }

        @JavascriptInterface
        public void show(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) windowList.get(name).mHandler.sendEmptyMessage(1);
        }

        @JavascriptInterface
        public void hide(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) windowList.get(name).mHandler.sendEmptyMessage(2);
        }

        @JavascriptInterface
        public void offset(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                // The whole JSON travels with the message, for example
                // {"name":"w1","x":20,"y":40}; the Handler reads x and y with a default of 0.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void size(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 4;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void noTouch(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 5;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void noLimit(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 6;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void center(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Log.e("center", "center");
                Message msg = new Message();
                msg.what = 7;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void canFocus(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 8;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void followTouch(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 9;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        @JavascriptInterface
        public void stickSide(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 10;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }

        /**
         * Delivered through the named window's moduleContext, which need not belong to the window
         * whose page made the call.
         */
        @JavascriptInterface
        public void event(String JSON) throws JSONException {
            JSONObject json = new JSONObject(JSON);
            String name = json.optString("name");
            if (windowList.containsKey(name)) {
                Message msg = new Message();
                msg.what = 11;
                msg.obj = json;
                windowList.get(name).mHandler.sendMessage(msg);
            }
        }
    }
}
