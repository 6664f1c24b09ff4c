/*
 * Manages one Bluetooth LE link to the device whose MAC address is stored in Settings. It sends
 * key codes and reads back LED feedback, device information and custom settings. connect posts
 * connectGatt to the main thread, and mGattCallback then drives the session: on connect it
 * schedules service discovery, and on discovery it looks up characteristics and queues
 * notification setup, device-info reads and a feedback request in gattTasks, which the descriptor,
 * read and write callbacks advance. Key changes are written at once, and a 90 ms hold timer keeps
 * resending while keys are held. packetsOnAir counts writes not yet acknowledged in
 * onCharacteristicWrite and throttles further sends, while results reach the caller through
 * BtCallback.
 */
package de.drarorex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Communication {
	/**
	 * Header fields of the revision 0 key packet; only the top five bits of the address survive
	 * the 0xF8 mask, merged with the size in byte 0.
	 */
	private final static byte m_byAddr = (byte) 0x0E0;
	private final static byte m_byCommand = (byte) 0xFE;
	private final static byte m_bySubCommand = 0x16;

	public static final byte BLE_CMD_DATA = 1;
	public static final byte BLE_CMD_BUTTON = 2;
	public static final byte BLE_CMD_FEEDBACK = 3;

	public static final byte BLE_CMD_FEEDBACK_REQ = 4;

	/**
	 * Set by connect, closeConnection and the GATT callback; CONNECTING and CONNECTED make connect
	 * a no-op, and DICONNECTING suppresses the failure handling when the link drops.
	 */
	public BtConnectionState m_Connected;

	/**
	 * Read from resources in the constructor; when false, packetsOnAir is still counted but never
	 * blocks a send.
	 */
	protected boolean useOverrunProtection;
	/**
	 * Writes sent minus writes acknowledged in onCharacteristicWrite; reset to zero when the hold
	 * timer stops. Key codes are refused at MAX_PACKETS_ON_AIR, feedback requests at twice that.
	 */
	private int packetsOnAir = 0;

	private final static int MAX_PACKETS_ON_AIR = 4;

	public static final UUID uuidServiceKeyLed = UUID.fromString("62741523-52f9-8864-b1ab-3b3a8d65950b");
	public static final UUID uuidServiceKeyLed16Bit = UUID.fromString("00001523-0000-1000-8000-00805f9b34fb");
	public static final UUID uuidCharacteristicKeyCode = UUID.fromString("62741525-52f9-8864-b1ab-3b3a8d65950b");
	public static final UUID uuidCharacteristicLedCode = UUID.fromString("62741625-52f9-8864-b1ab-3b3a8d65950b");

	public static final UUID uuidCharacteristicKeyLedRev128 = UUID.fromString("62741720-52f9-8864-b1ab-3b3a8d65950b");
	public static final UUID uuidCharacteristicKeyLedProtocol128 = UUID.fromString("62741721-52f9-8864-b1ab-3b3a8d65950b");
	public static final UUID uuidCharacteristicKeyLedRev = UUID.fromString("00001720-0000-1000-8000-00805f9b34fb");
	public static final UUID uuidCharacteristicKeyLedProtocol = UUID.fromString("00001721-0000-1000-8000-00805f9b34fb");

	public static final UUID uuidServiceCustomSettings = UUID.fromString("90311623-25fa-3346-12ef-3cfb7a2556ac");
	public static final UUID uuidCharacteristicCustomSettingsData = UUID.fromString("90311625-25fa-3346-12ef-3cfb7a2556ac");
	public static final UUID uuidCharacteristicCustomSettingsNotify = UUID.fromString("90311725-25fa-3346-12ef-3cfb7a2556ac");

	public static final UUID uuidServiceNewName = UUID.fromString("92111420-72ab-4564-62ef-2a881286a6b0");
	public static final UUID uuidServiceRename16Bit = UUID.fromString("00001420-0000-1000-8000-00805f9b34fb");
	public static final UUID uuidCharacteristicNewName = UUID.fromString("92111422-72ab-4564-62ef-2a881286a6b0");

	public static final UUID uuidServiceDeviceInfo = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidRangeDummyChar = new UUID(-1, -1);
	private static final UUID uuidManufacturerChar = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidModelChar = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidSerialChar = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidHardwareChar = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidFirmwareChar = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidSoftwareChar = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
	private static final UUID uuidServiceService = UUID.fromString("90311623-25FA-3346-12EF-3CFB7A2556AC");
	private static final UUID uuidCharacteristicService = UUID.fromString("90311625-25FA-3346-12EF-3CFB7A2556AC");
	private static final UUID uuidClientCharacteristicConfiguration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Slot order for strDeviceInfos and the matching labels in nameDeviceInfo: index 0 holds the
	 * range from the custom settings service, 1 to 6 the standard device information strings.
	 */
	private static final UUID[] uuidDeviceInfo = {uuidRangeDummyChar, uuidManufacturerChar, uuidModelChar, uuidSerialChar, uuidHardwareChar, uuidFirmwareChar, uuidSoftwareChar};
	public static final int[] nameDeviceInfo = {R.string.bt_range, R.string.bt_manufacturer_name, R.string.bt_model_no, R.string.bt_serial_no, R.string.bt_hardware_rev, R.string.bt_firmware_rev, R.string.bt_software_rev};
	/**
	 * Rebuilt by setDevInfo after every value and nulled by connect and setDemoMode; entries are
	 * null for slots not yet received.
	 */
	public static String[] strDeviceInfos = null;

	/**
	 * Recreated on every STATE_CONNECTED so tasks from an earlier link are dropped; filled in
	 * onServicesDiscovered and advanced via runNextTask from the descriptor, read and write
	 * callbacks.
	 */
	ManualTaskList gattTasks;

	/**
	 * Device information characteristics still to be read; onCharacteristicRead takes them from
	 * the front one at a time.
	 */
	private ArrayList<BluetoothGattCharacteristic> m_aListCharacteristicsDeviceInfo = new ArrayList<BluetoothGattCharacteristic>();
	private ArrayList<String> strListDeviceInfos = new ArrayList<String>();

	private BluetoothGattCharacteristic charCustomSettingsData;
	private BluetoothGattCharacteristic charCustomSettingsNotify;

	private BluetoothAdapter m_cBluetoothAdapter;
	private BluetoothDevice m_cBluetoothDevice;
	private BluetoothGatt m_cBluetoothGatt;
	private BluetoothGattCharacteristic m_sOkinCharacteristicKeyCode;
	private BluetoothGattCharacteristic m_sOkinCharacteristicLedCode;
	private BluetoothGatt m_cBluetoothGattForNotify;
	private BluetoothGattCharacteristic btCharacteristicKeyLedProtocolRevision;
	private BluetoothGattCharacteristic m_sOkinCharacteristicForNewName;

	/**
	 * m_lKeycode is the current bitmask of pressed keys; m_nLastkeycode is the value last seen by
	 * the set, add and remove methods, so only a change triggers an immediate send.
	 */
	private long m_lKeycode;
	private long m_nLastkeycode = 0;

	private ArrayList<String> m_sBtDevicesName = new ArrayList<String>();
	private ArrayList<String> m_sBtDevicesUUID = new ArrayList<String>();

	public boolean m_bDemoMode;

	private Timer m_cHoldTimer;
	protected int protocolRevision = 0;

	/**
	 * specialKeyCodeTimeout counts hold-timer ticks of 90 ms; while it is nonzero, sendKeycode
	 * sends specialKeyCode instead of m_lKeycode.
	 */
	private int specialKeyCode;
	private int specialKeyCodeTimeout;

	/**
	 * context must be set before the Communication constructor runs, since the constructor gets
	 * the Bluetooth service and resources from it.
	 */
	public static abstract class BtCallback {
		public Context context;
		public abstract void setNewFeedback(byte[] bNew);
		public abstract void toast(int resId);
		/**
		 * Opens Settings showing the BtSmartScanner fragment; used when no MAC address is stored,
		 * when connecting throws, or on an unrequested disconnect outside demo mode.
		 */
		protected void startScanDevicesActivity() {
			Intent i = new Intent(context, Settings.class);
			i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, BtSmartScanner.class.getName());
			context.startActivity(i);
		}
		public abstract void onConnected();
	}

	public enum BtConnectionState {
		CONNECTED,
		DISCONNECTED,
		CONNECTING,
		FAILED,
		DICONNECTING
	}

	BtCallback callerCallbackHanlder;
	private int requestFeedbackInterval;
	private Handler requestFeedbackHandler;

	/**
	 * Sends a feedback request and reposts itself after requestFeedbackInterval ms; an interval of
	 * 0 makes it run once. onCharacteristicChanged pushes the next run back whenever LED feedback
	 * arrives, so requests only go out after a quiet interval.
	 */
	private final Runnable requestFeedbackRunnable = new Runnable() {
		public void run() {
			requestFeedback();
			if (requestFeedbackInterval != 0) {
				requestFeedbackHandler.postDelayed(requestFeedbackRunnable, requestFeedbackInterval);
			}
		}
	};

	/**
	 * The feedback handler uses the main looper, so requestFeedbackRunnable always runs on the
	 * main thread regardless of which thread posts it.
	 */
	public Communication(BtCallback caller) {
		callerCallbackHanlder = caller;
		m_lKeycode = 0;
		m_Connected = BtConnectionState.DISCONNECTED;

		BluetoothManager bluetoothManager = (BluetoothManager) callerCallbackHanlder.context.getSystemService(Context.BLUETOOTH_SERVICE);
		m_cBluetoothAdapter = bluetoothManager.getAdapter();

		useOverrunProtection = callerCallbackHanlder.context.getResources().getBoolean(R.bool.useOverrunProtection);
		requestFeedbackInterval = callerCallbackHanlder.context.getResources().getInteger(R.integer.requestFeedbackInterval);
		requestFeedbackHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Replaces the whole bitmask; on a change it sends at once and, unless all keys are released,
	 * starts the hold timer to keep repeating it. Releasing to 0 sends 0 once here, and a running
	 * timer keeps sending it until it stops.
	 */
	public void setKeycode(long lKeycode) {
		m_lKeycode = lKeycode;
		if (m_lKeycode != m_nLastkeycode) {
			sendKeycode();
			if (m_lKeycode != 0) {
				startSendKeyTimerTask();
			}
		}
		m_nLastkeycode = m_lKeycode;
	}

	/**
	 * ORs bits in, e.g. a held 0x1 followed by addKeycode(0x4) gives 0x5, which is sent and
	 * repeated by the timer.
	 */
	public void addKeycode(long lKeycode) {
		m_lKeycode |= lKeycode;
		if (m_lKeycode != m_nLastkeycode) {
			sendKeycode();
			startSendKeyTimerTask();
		}
		m_nLastkeycode = m_lKeycode;
	}

	public void removeKeycode(long lKeycode) {
		// All-ones XOR lKeycode equals ~lKeycode, so this clears just those bits: 0x5 with
		// lKeycode 0x1 becomes 0x4.
		m_lKeycode &= 0xFFFFFFFFFFFFFFFFL ^ lKeycode;
		if (m_lKeycode != m_nLastkeycode) {
			sendKeycode();
			if (m_lKeycode != 0) {
				startSendKeyTimerTask();
			}
		}
		m_nLastkeycode = m_lKeycode;
	}

	public long getKeycode() {
		return m_lKeycode;
	}

	/**
	 * A running timer is not restarted; it picks up the new code and timeout on its next tick.
	 */
	public void setSpecialKey(int keyCode, int timeout) {
		specialKeyCode = keyCode;
		specialKeyCodeTimeout = timeout;
		startSendKeyTimerTask();
	}

	/**
	 * Synchronized with stopSendKeyTimerTask so at most one hold timer exists. The task runs at
	 * once and then every 90 ms, sending on each tick. counter is reset to 10 while keys are held
	 * or a special key is active; after both end, 10 more ticks send the released state and the
	 * eleventh stops the timer after one last send, about one second of repeats.
	 */
	public synchronized void startSendKeyTimerTask() {
		if (m_cHoldTimer == null) {
			m_cHoldTimer = new Timer();
			m_cHoldTimer.schedule(new TimerTask() {
				protected int counter = 10;

				public void run() {
					if (m_lKeycode != 0  ||  specialKeyCodeTimeout != 0) {
						counter = 10;
					}
					if (specialKeyCodeTimeout != 0) {
						specialKeyCodeTimeout--;
					}
					if (counter == 0) {
						// Stopping also clears the in-flight count, so acknowledgements that never
						// arrived do not throttle the next key press.
						synchronized (Communication.this) {
							packetsOnAir = 0;
						}
						stopSendKeyTimerTask();
					}
					else {
						counter--;
					}
					sendKeycode();
				}
			}, 0L, 90L);
		}
	}


	protected synchronized void stopSendKeyTimerTask() {
		if (m_cHoldTimer != null) {
			m_cHoldTimer.cancel();
			m_cHoldTimer = null;
		}
	}


	/**
	 * Clears cached device info first. An empty stored MAC sets FAILED and opens the scanner;
	 * otherwise it proceeds only when not already connecting or connected. An exception from
	 * getRemoteDevice, such as for a malformed address, also sets FAILED and opens the scanner.
	 */
	public void connect() {
		strListDeviceInfos.clear();
		strDeviceInfos = null;

		String macAddress = Settings.getDeviceMacAddress(callerCallbackHanlder.context);
		if (macAddress.isEmpty()) {
			m_Connected = BtConnectionState.FAILED;
			callerCallbackHanlder.startScanDevicesActivity();
		} else if (m_Connected != BtConnectionState.CONNECTING && m_Connected != BtConnectionState.CONNECTED) {
			try {
				m_cBluetoothDevice = m_cBluetoothAdapter.getRemoteDevice(macAddress);
				m_Connected = BtConnectionState.CONNECTING;
				// connect GATT on the main thread
				Handler handyHandler = new Handler(callerCallbackHanlder.context.getMainLooper());
				handyHandler.post(new Runnable() {
					public void run() {
						if (m_cBluetoothDevice != null) {
							// autoConnect false requests a direct connection; progress arrives in
							// mGattCallback, whose STATE_CONNECTED branch sets CONNECTED.
							m_cBluetoothGatt = m_cBluetoothDevice.connectGatt(callerCallbackHanlder.context, false, mGattCallback);
						}
					}
				});
			} catch (Exception e) {
				m_Connected = BtConnectionState.FAILED;
				callerCallbackHanlder.startScanDevicesActivity();
			}
		}
	}

	private void closeConnection() {
		if (m_cBluetoothGatt != null) {
			// Set before the posted disconnect so onConnectionStateChange treats the drop as
			// requested and shows neither failure nor scanner.
			m_Connected = BtConnectionState.DICONNECTING;
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					m_cBluetoothGatt.disconnect();
					Helper.myLogger("closing Bluetooth connection...");
					m_cBluetoothGatt.close();
				}
			});
		}
	}

	/**
	 * Maps the characteristic to its slot in uuidDeviceInfo and pads the list with nulls up to it;
	 * e.g. firmware (index 5) arriving first yields six entries with 0 to 4 null. Unknown UUIDs
	 * leave the list unchanged, but the array is republished either way.
	 */
	private void setDevInfo(UUID uuidCharacteristic, String strText) {
		int nI = Arrays.asList(uuidDeviceInfo).indexOf(uuidCharacteristic);
		if (nI != (-1)) {
			while (strListDeviceInfos.size() <= nI) {
				strListDeviceInfos.add(null);
			}
			strListDeviceInfos.set(nI, strText);
		}

		strDeviceInfos = strListDeviceInfos.toArray(new String[strListDeviceInfos.size()]);
	}

	/**
	 * Frames are a length byte, an opcode, then content. Only opcode 3 is handled: the signed byte
	 * at index 2 is stored as the range in slot 0, so 0xFF would show as -1.
	 */
	private void handleCustomSettingsData(byte[] btData) {
		int contentLength = btData[0];
		int opcode = btData[1];
		switch (opcode) {
			case 0x03:
				if (contentLength >= 1) {
					int range = btData[2];
					setDevInfo(uuidRangeDummyChar, String.valueOf(range));
				}
				break;
		}
	}

	/**
	 * Stops periodic feedback requests and the hold timer before closing, so neither keeps writing
	 * to a closing connection.
	 */
	public void shutdownBtConnection() {
		requestFeedbackHandler.removeCallbacks(requestFeedbackRunnable);
		stopSendKeyTimerTask();
		closeConnection();
		if (m_cBluetoothDevice != null)	{
			m_cBluetoothDevice = null;
		}
	}

	public String getDeviceName() {
		return m_cBluetoothDevice.getName();
	}

	/**
	 * Needs a link on which discovery found the rename service; that characteristic is reset to
	 * null on each discovery and set only when the service exists.
	 */
	public void setDeviceName(String strNewName) {
		m_sOkinCharacteristicForNewName.setValue(strNewName);
		m_cBluetoothGatt.writeCharacteristic(m_sOkinCharacteristicForNewName);
	}

	/**
	 * Closes the link and clears device info; with m_bDemoMode set, a disconnect also skips the
	 * failure toast and scanner.
	 */
	public void setDemoMode(boolean bDemoMode) {
		m_bDemoMode = bDemoMode;
		closeConnection();
		strListDeviceInfos.clear();
		strDeviceInfos = null;
	}

	/**
	 * While a special-key timeout runs, the special code takes precedence over held keys.
	 */
	public void sendKeycode() {
		if (specialKeyCodeTimeout != 0) {
			sendKeycode(specialKeyCode);
		}
		else {
			sendKeycode(m_lKeycode);
		}
	}

	/**
	 * Builds the packet for the protocolRevision chosen during discovery. Synchronized with
	 * requestFeedback and the timer's reset so packet building and the packetsOnAir count do not
	 * interleave.
	 */
	public synchronized void sendKeycode(long keyCode) {
		byte[] packageToSend;
		switch (protocolRevision) {
			case 0:
				packageToSend = new byte[8];
				// Trace: length 8 gives size 7, then 7 - 2 = 5 ORed with 0xE0 & 0xF8 = 0xE0, so
				// byte 0 is 0xE5. Bytes 3 to 6 carry the low 32 bits of the key code big-endian.
				byte size = (byte) (packageToSend.length - 1);
				// size in the low bits, address in the high bits
				size = (byte) ((size - 2) | (m_byAddr & 0xF8));
				packageToSend[0] = size;
				packageToSend[1] = m_byCommand;
				packageToSend[2] = m_bySubCommand;
				packageToSend[3] = (byte) (keyCode >>> 24);
				packageToSend[4] = (byte) (keyCode >>> 16);
				packageToSend[5] = (byte) (keyCode >>> 8);
				packageToSend[6] = (byte) (keyCode);
				// calcChecksum skips the last element, so it can run before that slot is filled.
				packageToSend[7] = (byte) calcChecksum(packageToSend);
				break;
			case 1:
				packageToSend = new byte[6];
				// Revision 1: byte 0 is 4, the count of key-code bytes after the command byte,
				// byte 1 the button command, bytes 2 to 5 the low 32 bits of the key code
				// big-endian; no checksum.
				packageToSend[0] = (BLE_CMD_DATA + 3);
				packageToSend[1] = BLE_CMD_BUTTON;
				packageToSend[2] = (byte)(keyCode >>> 24);
				packageToSend[3] = (byte)(keyCode >>> 16);
				packageToSend[4] = (byte)(keyCode >>> 8);
				packageToSend[5] = (byte)(keyCode);
				break;
			default:
				Helper.myLogger("unknown protocol");
				packageToSend = new byte[0];
		}
		// When throttled the packet is dropped, not queued; a held key is resent on the next timer
		// tick anyway.
		if (packetsOnAir >= MAX_PACKETS_ON_AIR  &&  useOverrunProtection == true) {
			Helper.myLogger("send keycode: too many packets on air...");
		}
		else {
			// Counted before the write; onCharacteristicWrite releases the slot when the write
			// completes.
			packetsOnAir++;
			Helper.myLogger("send keycode: " + Helper.bytesToHex(packageToSend));
			if (this.m_sOkinCharacteristicKeyCode != null) {
				this.m_sOkinCharacteristicKeyCode.setValue(packageToSend);
				this.m_cBluetoothGatt.writeCharacteristic(this.m_sOkinCharacteristicKeyCode);
			}
		}
	}

	/**
	 * Revision 0 has no feedback request, so its empty packet is never sent. Revision 1 sends
	 * content length 0 and the feedback-request command on the key-code characteristic. Up to
	 * MAX_PACKETS_ON_AIR*2 = 8 writes may be in flight here, twice the key-code limit.
	 */
	public synchronized void requestFeedback() {
		byte[] packageToSend;
		switch (protocolRevision) {
			case 0:
				packageToSend = new byte[0];
				break;
			case 1:
				packageToSend = new byte[2];
				packageToSend[0] = 0;
				packageToSend[1] = BLE_CMD_FEEDBACK_REQ;
				break;
			default:
				packageToSend = new byte[0];
				Helper.myLogger("unknown protocol");
		}
		if (packageToSend.length > 0 && (packetsOnAir < MAX_PACKETS_ON_AIR*2 || useOverrunProtection == false)) {
			packetsOnAir++;

			Helper.myLogger("request feedback");
			if (this.m_sOkinCharacteristicKeyCode != null) {
				this.m_sOkinCharacteristicKeyCode.setValue(packageToSend);
				this.m_cBluetoothGatt.writeCharacteristic(this.m_sOkinCharacteristicKeyCode);
			}
		}
		else {
			Helper.myLogger("request feedback: too many packets on air...");
		}
	}

	/**
	 * Sums all bytes but the last as signed values and returns the bitwise complement; the caller
	 * keeps the low byte. Example: 0x01, 0x02 and a checksum slot give sum 3, ~3 = -4, stored as
	 * 0xFC.
	 */
	public int calcChecksum(byte[] byBytes) {
		int nSum = 0;

		for (int nI = 0; nI < (byBytes.length - 1); nI++) {
			nSum += byBytes[nI];
		}
		return (~nSum);
	}

	/**
	 * Created without a looper argument, so it is bound to the looper of the thread that
	 * constructs Communication; discovery is posted there.
	 */
	private Handler m_cHandler = new Handler();

	/**
	 * While the device is bonding it retries every 600 ms, up to 10 times, then gives up. Does
	 * nothing once the link is no longer CONNECTED.
	 */
	protected class DiscoverServicesRunnable implements Runnable {
		protected BluetoothGatt gatt;
		protected int counter;

		public DiscoverServicesRunnable(BluetoothGatt g) {
			this.gatt = g;
			this.counter = 10;
		}

		public void run() {
			if (m_Connected == BtConnectionState.CONNECTED) {
				if (gatt.getDevice().getBondState() != BluetoothDevice.BOND_BONDING) {
					gatt.discoverServices();
				} else {
					if (counter != 0) {
						counter--;
						m_cHandler.postDelayed(this, 600);
					}
				}
			}
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		// Only connected and disconnected states are acted on. An unrequested drop outside demo
		// mode reports failure and opens the scanner; a drop after closeConnection only resets the
		// state.
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
			Helper.myLogger("onConnectionStateChange - status:" + status + " - newState:" + newState);

			switch (newState) {
				case BluetoothProfile.STATE_CONNECTED:
					m_Connected = BtConnectionState.CONNECTED;

					// clear GATT task list and the device info reads left from an earlier link on
					// initial connect or on reconnection after connection loss
					gattTasks = new ManualTaskList();
					m_aListCharacteristicsDeviceInfo.clear();

					// discover services (in main thread)
					m_cHandler.postDelayed(new DiscoverServicesRunnable(gatt), 600);

					callerCallbackHanlder.toast(R.string.emptySting);
					callerCallbackHanlder.onConnected();

					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					if (!m_bDemoMode  &&  m_Connected != BtConnectionState.DICONNECTING) {
						callerCallbackHanlder.toast(R.string.connection_failed);
						callerCallbackHanlder.startScanDevicesActivity();
					}
					m_Connected = BtConnectionState.DISCONNECTED;
					break;
				default:
					break;
			}
		}

		// On success it collects device info characteristics, queues notification setup for custom
		// settings and LED feedback, picks the protocol revision, then queues the device info
		// reads and, if enabled, a first feedback request, in that order. Other statuses are only
		// logged.
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			Helper.myLogger("onServicesDiscovered");
			BluetoothGattService cBluetoothGattService;

			switch (status) {
				case BluetoothGatt.GATT_SUCCESS: {

					// Device Info
					cBluetoothGattService = gatt.getService(uuidServiceDeviceInfo);
					if (cBluetoothGattService != null) {
						// Manufacturer, Model, Serial, Hardware, Firmware, Software revision
						for (int nI = 0; nI < uuidDeviceInfo.length; nI++) {
							BluetoothGattCharacteristic c = cBluetoothGattService.getCharacteristic(uuidDeviceInfo[nI]);
							// Skips duplicates and characteristics the service lacks, which
							// getCharacteristic returns as null.
							if (m_aListCharacteristicsDeviceInfo.contains(c) == false) {
								if (c != null) {
									m_aListCharacteristicsDeviceInfo.add(c);
								}
							}
						}
					}

					// Custom settings
					cBluetoothGattService = gatt.getService(uuidServiceCustomSettings);
					if (cBluetoothGattService != null) {
						charCustomSettingsData = cBluetoothGattService.getCharacteristic(uuidCharacteristicCustomSettingsData);
						charCustomSettingsNotify = cBluetoothGattService.getCharacteristic(uuidCharacteristicCustomSettingsNotify);

						// add notification to work list
						gattTasks.addTask(new Runnable() {
							@Override
							public void run() {
								// Completion arrives in onDescriptorWrite, which then requests the
								// custom settings data; incoming values are handled in
								// onCharacteristicChanged.
								gatt.setCharacteristicNotification(charCustomSettingsNotify, true);

								BluetoothGattDescriptor descriptor = charCustomSettingsNotify.getDescriptor(uuidClientCharacteristicConfiguration);

								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								gatt.writeDescriptor(descriptor);
							}
						});
					}

					// KeyLed Service
					cBluetoothGattService = gatt.getService(uuidServiceKeyLed);
					if (cBluetoothGattService != null) {
						m_sOkinCharacteristicKeyCode = cBluetoothGattService.getCharacteristic(uuidCharacteristicKeyCode);
						m_sOkinCharacteristicLedCode = cBluetoothGattService.getCharacteristic(uuidCharacteristicLedCode);

						// add notifications to work list
						m_cBluetoothGattForNotify = gatt;
						gattTasks.addTask(new Runnable() {
							@Override
							public void run() {
								m_cBluetoothGattForNotify.setCharacteristicNotification(m_sOkinCharacteristicLedCode, true);

								BluetoothGattDescriptor descriptor = m_sOkinCharacteristicLedCode.getDescriptor(uuidClientCharacteristicConfiguration);
								descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
								m_cBluetoothGattForNotify.writeDescriptor(descriptor);
							}
						});

						// The 16-bit protocol characteristic marks revision 1; without it revision
						// 0 packets are sent. Left unchanged when the key LED service is missing.
						btCharacteristicKeyLedProtocolRevision = cBluetoothGattService.getCharacteristic(uuidCharacteristicKeyLedProtocol);
						if (btCharacteristicKeyLedProtocolRevision == null) {
							protocolRevision = 0;
						} else {
							protocolRevision = 1;
						}
					}

					// trigger reading device information
					gattTasks.addTask(new Runnable() {
						@Override
						public void run() {
							// With nothing to read it moves straight on; otherwise
							// onCharacteristicRead continues the chain.
							if (m_aListCharacteristicsDeviceInfo.isEmpty()) {
								gattTasks.runNextTask();
							} else {
								gatt.readCharacteristic(m_aListCharacteristicsDeviceInfo.get(0));
							}
						}
					});

					// cBluetoothGattService still refers to the key LED service here, so the
					// feedback request is queued only when that service exists.
					if (cBluetoothGattService != null  &&  requestFeedbackInterval != 0) {
						gattTasks.addTask(requestFeedbackRunnable);
					}

					// New Name Service
					cBluetoothGattService = gatt.getService(uuidServiceNewName);
					// Reset first so a rename characteristic from an earlier discovery is not used
					// on a device without the service.
					m_sOkinCharacteristicForNewName = null;
					if (cBluetoothGattService != null) {
						m_sOkinCharacteristicForNewName = cBluetoothGattService.getCharacteristic(uuidCharacteristicNewName);
					}
					break;
				}
				default:
					Helper.myLogger("onServicesDiscovered: " + status);
			}
		}

		// After the custom settings notify descriptor, a request is written to the data
		// characteristic and the task list advances from onCharacteristicWrite, or at once if the
		// write could not start. Every other descriptor write advances the list directly.
		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// check if descriptor was for custom settings notify, and then request data
			if (descriptor.getUuid().equals(uuidClientCharacteristicConfiguration)
					&& descriptor.getCharacteristic().getUuid().equals(uuidCharacteristicCustomSettingsNotify)) {

				if (charCustomSettingsData != null) {
					byte[] requestContent = {0x01, 0x02};
					charCustomSettingsData.setValue(requestContent);
					boolean success = gatt.writeCharacteristic(charCustomSettingsData);
					if (!success) {
						gattTasks.runNextTask();
					}
				}

			} else {
				// run next GATT task after descriptor write
				gattTasks.runNextTask();
			}
		}

		// Values are decoded with the platform default charset. Failed reads are logged and the
		// chain continues.
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Helper.myLogger("onCharacteristicRead");

			if (status == BluetoothGatt.GATT_SUCCESS) {
				String strCharacteristicValue = new String(characteristic.getValue());
				UUID uuidThisCharacteristic = characteristic.getUuid();
				Helper.myLogger("onCharacteristicRead " + strCharacteristicValue + " - " + uuidThisCharacteristic.toString());
				// device information
				setDevInfo(uuidThisCharacteristic, strCharacteristicValue);
			} else {
				Helper.myLogger("onCharacteristicRead: " + status);
			}

			// Device info reads chain through this callback until the list is empty, then the
			// task list continues. A failed read moves on as well.
			if (m_aListCharacteristicsDeviceInfo.size() > 0) {
				gatt.readCharacteristic(m_aListCharacteristicsDeviceInfo.get(0));
				m_aListCharacteristicsDeviceInfo.remove(0);
			} else {
				gattTasks.runNextTask();
			}
		}

		// LED notifications with data go to the caller and postpone the next feedback request by a
		// full interval. Custom settings notifications are parsed by handleCustomSettingsData.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			UUID cUUID = characteristic.getUuid();
			Helper.myLogger("onCharacteristicChanged UUID = " + cUUID.toString());

			byte[] byData = characteristic.getValue();
			if (cUUID.equals(uuidCharacteristicLedCode)) {
				if (byData != null && byData.length > 0) {
					callerCallbackHanlder.setNewFeedback(byData);
					if (requestFeedbackInterval != 0) {
						requestFeedbackHandler.removeCallbacks(requestFeedbackRunnable);
						requestFeedbackHandler.postDelayed(requestFeedbackRunnable, requestFeedbackInterval);
					}
				}
			}
			if (cUUID.compareTo(uuidCharacteristicCustomSettingsNotify) == 0) {
				Helper.myLogger("CS data received: " + Helper.bytesToHex(byData));
				handleCustomSettingsData(byData);
			}
		}

		// Writes to the custom settings data characteristic advance the task list. Every completed
		// write frees one in-flight slot, and the count never drops below zero.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			Helper.myLogger("onCharacteristicWrite " + Helper.bytesToHex(characteristic.getValue()));

			// run next GATT task after custom settings data write
			if (characteristic.getUuid().equals(uuidCharacteristicCustomSettingsData)) {
				gattTasks.runNextTask();
			}

			synchronized (Communication.this) {
				if (packetsOnAir > 0) {
					packetsOnAir--;
				}
			}
		}
	};
}
