/*
 * Tracks a shared license status text and validity flag, driven by state-listener callbacks. Each
 * callback passes its code to ltu, then calls notifyListeners with a string tag. updateStatus maps
 * that tag to a status text and refreshes licenseValid from ltu.r(). Each registered StringFilter
 * then receives the same tag. The listener list and the status fields are static, so all instances
 * share them.
 */
package unnamed;

import android.content.Context;

import com.wizardprog.mobile.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import su.norlarel.wizardprog.WPA9n;
import su.norlarel.wizardprog.WPAPrefs;
import su.norlarel.wp.struct.ltu;

public class LicenseStatus  implements StateListener {
	private UsbConnector session;
	private WeakReference<Context> contextRef;
	private static List<StringFilter> listeners;
	
	private static final String TAG = "hd";
	
	public static boolean licenseValid;

	private static String statusText = HexFormat.getString(R.string.prf_msg_license_status_default);

	@Override
	public void onActivate(int code) {
    ltu.l(code);
    notifyListeners(TAG + ltu.get().hashCode());
	}

	@Override
	public void onDeactivate(int code) {
		ltu.t(code);
		notifyListeners(TAG+hashCode());
	}

	@Override
	public void onReset(int code) {
    ltu.u(code);
		notifyListeners(TAG);
	}

	public LicenseStatus(Context _context) {
		contextRef = new WeakReference<Context>(_context);
		session = null;
		// Each construction replaces the shared list, dropping listeners registered through any
		// earlier instance.
		listeners = new ArrayList<StringFilter>();
		listeners.clear();
    ltu.initialize(_context);
	}

	public void start() {
		if ("expert".equals("mobile") && (contextRef != null)) {
			WPAPrefs.markLicenseSent();
			if (session == null) {
				session = new UsbConnector(this.contextRef
						.get(), 
						new DeviceFinder(
								this.contextRef.get(), 
								new DeviceFilter()),
						ltu.s01(1058));
			}
			session.register(this);
		}
	}

	public void stop() {
		if ("expert".equals("mobile") && (session != null)) {
			session.stop();
			session = null;
			WPAPrefs.clearLicenseSent();
			notifyListeners(Integer.toString(3000));
		}
	}
	
	/**
	 * Tags are tested in order: the prefix plus the hash of ltu.get() from onActivate, then the
	 * prefix plus the USB monitor's hash, then the bare prefix from onReset, and then the numeric
	 * 3000 from stop. A numeric tag other than 3000 gets the error label.
	 */
	private void updateStatus(String code) {
		if (code.equals(TAG + ltu.get().hashCode())) {
		  statusText = "" + StatusText.getCode6();
		} else if (code.equals(TAG + WPA9n.getUsbMonitor().hashCode())) {
      statusText = "" + StatusText.getCode3();
    } else if (code.equals(TAG)) {
      statusText = "" + StatusText.getCode9();
    } else if (Integer.parseInt(code) == 3000) {
      statusText =  HexFormat.getString(R.string.prf_msg_license_status_default);
    } else {
      statusText = "" + HexFormat.getString(R.string.label_error);
    }
		licenseValid = ltu.r();
		WPAPrefs.clearLicenseSent();
	}

	public String getStatus() {
		return statusText;
	}

	private void notifyListeners(String extraCode) {
	  // The status is updated before any listener is told, so a listener that calls getStatus
	  // already sees the new text.
	  updateStatus(extraCode);
	  if (!listeners.isEmpty()) {
	    for (int i = 0; i < listeners.size(); i++) {
	      listeners.get(i).accepts(extraCode);
	    }
	  }
	}

	public void addListener(StringFilter ua) {
		if ("expert".equals("mobile")) {
			listeners.add(ua);
		}
	}

	public void removeListener(StringFilter ua) {
		if (!listeners.isEmpty()) {
			listeners.remove(ua);
		}
	}
}
