/*
 * Boots MicroEmulator without any window, for tests that need MIDP classes such as RecordStore,
 * Player and fonts. start builds the Common instance once per JVM under a lock. It asks for record
 * stores held in memory and a resizable 240x320 device, and loads the default device description
 * with the J2SE device class. It starts a MIDlet only when a class name is given. The
 * EmulatorContext methods return fixed headless display, input and font objects created with each
 * Emulator.
 */
import java.io.InputStream;
import java.util.ArrayList;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** MicroEmulator's default 240x320 device without a window, as its headless launcher sets it up. */
final class Emulator implements EmulatorContext {
	private static Common common;

	private final DisplayComponent displayComponent = new NoUiDisplayComponent();
	private final InputMethod inputMethod = new J2SEInputMethod();
	private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
	private final FontManager fontManager = new J2SEFontManager();

	/** Sets up the device once; with a MIDlet class name, also starts that MIDlet. */
	static synchronized Common start(String midlet) {
		// common is static, so a later call, even with a different MIDlet name, returns the first
		// instance and starts nothing.
		if (common == null) {
			common = new Common(new Emulator());
			ArrayList params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			params.add("--resizableDevice");
			params.add("240");
			params.add("320");
			if (midlet != null)
				params.add(midlet);
			common.initParams(params, new DeviceEntry("Default device",
					"org/microemu/device/default/device.xml", "Default device", true, false),
					J2SEDevice.class);
			if (midlet != null)
				common.initMIDlet(true);
		}
		return common;
	}

	public DisplayComponent getDisplayComponent() {
		return displayComponent;
	}

	public InputMethod getDeviceInputMethod() {
		return inputMethod;
	}

	public DeviceDisplay getDeviceDisplay() {
		return deviceDisplay;
	}

	public FontManager getDeviceFontManager() {
		return fontManager;
	}

	/**
	 * Resources come from the running MIDlet's class when there is one, otherwise from this class.
	 */
	public InputStream getResourceAsStream(String name) {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return (midlet != null ? midlet.getClass() : Emulator.class).getResourceAsStream(name);
	}

	/**
	 * Every platform request, such as opening a URL, is declined.
	 */
	public boolean platformRequest(String url) {
		return false;
	}
}
