/*
 * Exposes floating web-view overlay windows to the app's JavaScript layer as module methods.
 * create checks the overlay permission on API 23 and above, sends the user to the system settings
 * screen when it is missing, and otherwise builds a FloatWebView and applies its initial options.
 * onActivityResult reports the permission outcome with a toast. Every other jsmethod looks up an
 * existing window by name in the static FloatWebView.windowList map shared with FloatWebView,
 * applies one change, and answers with a JSON object holding status and msg, or a not-found
 * message when the name is absent.
 */
package com.dorrobex.modulefloatwebview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Dome extends UZModule {

	public Dome(UZWebView webView) {
		super(webView);
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 0 and 1 are handled the same way, and create starts the settings screen
        // with code 0; any other code is ignored.
        switch (requestCode) {
            case 0:
            case 1:
                // Below API 23 there is no runtime overlay check, so returning here always shows
                // the success toast.
                // SDK在23以上，但仍然没有悬浮窗口权限，视为授权失败
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context())){
                    Toast.makeText(context(), "授权失败", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(context(), "授权成功", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }

    public void jsmethod_create(final UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
        // The overlay permission is only checked at runtime from API 23; older versions go
        // straight to window creation. When permission is missing, no window is made and status
        // false is returned at once, without waiting for the user's choice in settings, so a later
        // call to create is needed to get the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context())){
        	// 若没有权限，提示获取.
            Toast.makeText(context(),"当前无权限，请授权",Toast.LENGTH_SHORT).show();
            // The package: URI opens the overlay setting for this app's own package rather than
            // the general list.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,Uri.parse("package:"+context().getPackageName()));
			startActivityForResult(intent,0);
			ret.put("status", false);
			ret.put("msg", "当前无权限，请授权");
        }
		else{
	        ret.put("status", true);
			ret.put("msg", "OK");
			String name = moduleContext.optString("name", null);
			String url = moduleContext.optString("url", null);
			String realUrl;
			if (url != null && !(url.indexOf("http://")==0 || url.indexOf("https://")==0)) {
				realUrl = makeRealPath(url);
			} else {
				realUrl = url;
			}
			FloatWebView window = new FloatWebView(context(), moduleContext, name, realUrl);
			// A failed add turns the result into a failure, but the option calls below still run
			// on the same object.
			if (!window.status) {
				ret.put("status", false);
				ret.put("msg", "添加悬浮窗失败");
			}
			int w = moduleContext.optInt("w", 0);
			int h = moduleContext.optInt("h", 0);
			int x = moduleContext.optInt("x", 0);
			int y = moduleContext.optInt("y", 0);
			// Zero stands for not given, so viewSize is only called when at least one side is
			// nonzero; for example w=300 with h absent still calls viewSize(300, 0).
			if (w!=0 || h!=0) {
				window.viewSize(w, h);
			}
			// The same rule holds for position: x=0 and y=0 leave the window where the constructor
			// put it.
			if (x!=0 || y!=0) {
				window.offsetXY(x, y);
			}
			// noTouch, noLimit and center are always applied, each defaulting to false when
			// absent.
			boolean noTouch = moduleContext.optBoolean("noTouch", false);
			window.noTouch(noTouch);

			boolean noLimit = moduleContext.optBoolean("noLimit", false);
			window.noLimit(noLimit);

			boolean center = moduleContext.optBoolean("center",false);
			window.center(center);

			boolean followTouch = moduleContext.optBoolean("followTouch", false);
			if (followTouch) {
				window.followTouch(true);
				// stickSide is only read when followTouch is on; with followTouch false it is
				// ignored at creation.
				boolean stickSide = moduleContext.optBoolean("stickSide", false);
				if (stickSide) {
					window.stickSide(true);
				}
			}
		}
		// The same JSON shape of status and msg is returned whether or not a window was made.
		moduleContext.success(ret, false);
	}

	public void jsmethod_offset(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		int x = moduleContext.optInt("x", 0);
		int y = moduleContext.optInt("y", 0);
		// Unlike create, zero coordinates are passed through here, so leaving x or y out moves
		// that axis to 0.
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			temp.offsetXY(x, y);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_size(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		int w = moduleContext.optInt("w", 0);
		int h = moduleContext.optInt("h", 0);
		// Absent w or h reaches viewSize as 0, unlike create, which skips the call when both are
		// zero.
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			temp.viewSize(w, h);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_noTouch(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			// An absent flag reads as false, so calling without noTouch switches the setting off
			// rather than leaving it as it was.
			boolean noTouch = moduleContext.optBoolean("noTouch", false);
			temp.noTouch(noTouch);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_noLimit(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			boolean noLimit = moduleContext.optBoolean("noLimit", false);
			temp.noLimit(noLimit);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}
	public void jsmethod_center(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			boolean center = moduleContext.optBoolean("center", false);
			temp.center(center);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	/**
	 * canFocus can only be set on an existing window through this method; create does not read it.
	 */
	public void jsmethod_canFocus(UZModuleContext moduleContext) throws JSONException{
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			boolean canFocus = moduleContext.optBoolean("canFocus", false);
			temp.canFocus(canFocus);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_followTouch(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			// Turning followTouch off here does not change stickSide, which has its own method
			// below.
			boolean followTouch = moduleContext.optBoolean("followTouch", false);
			temp.followTouch(followTouch);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_stickSide(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			boolean stickSide = moduleContext.optBoolean("stickSide", false);
			temp.stickSide(stickSide);
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_show(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			temp.show();
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_hide(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			temp.hide();
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_remove(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			// This method does not touch windowList itself; the result is OK whenever the name was
			// found.
			temp.remove();
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}

	public void jsmethod_eval(UZModuleContext moduleContext) throws JSONException {
		JSONObject ret = new JSONObject();
		String name = moduleContext.optString("name", null);
		if (FloatWebView.windowList.containsKey(name)) {
			FloatWebView temp = FloatWebView.windowList.get(name);
			String jsString = moduleContext.optString("jsstring",null);
			Log.e("jsstring",String.valueOf(jsString));
			// evaluateJavascript is available from API 19; before that the script runs by loading
			// a javascript: URL with a trailing semicolon appended. No result callback is passed
			// in either case.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				if (jsString!=null) {
					temp.webView.evaluateJavascript(jsString, null);
				}
			} else {
				if (jsString!=null) {
					temp.webView.loadUrl("javascript:" + jsString + ";");
				}
			}
			// A missing jsstring runs nothing but still reports OK, because only the name lookup
			// decides status.
			ret.put("status", true);
			ret.put("msg", "OK");
		} else {
			ret.put("status", false);
			ret.put("msg", "悬浮窗不存在");
		}
		moduleContext.success(ret, true);
	}


}
