// STAND-IN for the bed's Bluetooth LE controller, a device that is not rebuilt here.
package de.drarorex.standin;

import static org.robolectric.Shadows.shadowOf;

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
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import de.drarorex.bluetooth.Communication;

/**
 * STAND-IN for the bed's Bluetooth LE controller, a device that is not rebuilt here. It runs on
 * Robolectric's Bluetooth shadows: switched on, it takes GATT connections to its address, offers
 * the services that the app looks up, answers every GATT call later on the main looper as a real
 * stack does, records the frames written to it and takes a new name from a rename frame. It sends
 * LED codes, the range and a connection loss only when its caller asks.
 */
public class BedController {
	public static final String ADDRESS = "C0:FF:EE:00:00:01";
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final String[][] DEVICE_INFO = {
			{"00002a29", "Stand-in maker"}, {"00002a24", "Model 1"}, {"00002a25", "SN 0001"},
			{"00002a27", "HW 1.0"}, {"00002a26", "FW 2.0"}, {"00002a28", "SW 3.0"}};

	public final BluetoothAdapter adapter;
	public final BluetoothDevice device;
	/** Every frame written to the key code characteristic, in order. */
	public final List<byte[]> keyFrames = Collections.synchronizedList(new ArrayList<>());
	/** Every frame written to the custom settings data or new name characteristic. */
	public final List<byte[]> settingsFrames = new ArrayList<>();
	public BluetoothGatt gatt;
	/** Out of range, a connection attempt fails as a real stack's does, with status 133. */
	public boolean inRange = true;
	/** The services offered on the next connection; a caller may take one away first. */
	public final List<BluetoothGattService> services = new ArrayList<>();
	private BluetoothGattCallback app;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final BluetoothGattCharacteristic keyCode = characteristic(Communication.uuidCharacteristicKeyCode, BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattCharacteristic ledCode = characteristic(Communication.uuidCharacteristicLedCode, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic settingsData = characteristic(Communication.uuidCharacteristicCustomSettingsData, BluetoothGattCharacteristic.PROPERTY_WRITE);
	private final BluetoothGattCharacteristic settingsNotify = characteristic(Communication.uuidCharacteristicCustomSettingsNotify, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
	private final BluetoothGattCharacteristic newName = characteristic(Communication.uuidCharacteristicNewName, BluetoothGattCharacteristic.PROPERTY_WRITE);

	/**
	 * Switches the controller on. Revision 1 adds the protocol characteristic; without custom
	 * settings the device is renamed through the new name service only.
	 */
	public BedController(int protocolRevision, boolean customSettings) {
		Context context = RuntimeEnvironment.getApplication();
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Bed stand-in");

		BluetoothGattService keyLed = service(Communication.uuidServiceKeyLed, keyCode, ledCode);
		if (protocolRevision == 1) {
			keyLed.addCharacteristic(characteristic(Communication.uuidCharacteristicKeyLedProtocol, BluetoothGattCharacteristic.PROPERTY_READ));
		}
		BluetoothGattService deviceInfo = service(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
		for (String[] info : DEVICE_INFO) {
			BluetoothGattCharacteristic c = characteristic(UUID.fromString(info[0] + "-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ);
			c.setValue(info[1]);
			deviceInfo.addCharacteristic(c);
		}
		if (customSettings) {
			service(Communication.uuidServiceCustomSettings, settingsData, settingsNotify);
		}
		service(Communication.uuidServiceNewName, newName);

		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
			app = shadowGatt.getGattCallback();
			shadowGatt.setGattCallback(new AnswerLater(newGatt, app));
			for (BluetoothGattService s : services) {
				shadowGatt.addDiscoverableService(s);
			}
			shadowGatt.allowCharacteristicNotification(ledCode);
			shadowGatt.allowCharacteristicNotification(settingsNotify);
			gatt = newGatt;
			later(newGatt, () -> app.onConnectionStateChange(newGatt, inRange ? BluetoothGatt.GATT_SUCCESS : 133, inRange ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED));
		});
	}

	/** Shows up once in every running LE scan with the given signal strength. */
	public void advertise(int rssi) {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			mainHandler.post(() -> callback.onLeScan(device, rssi, new byte[0]));
		}
	}

	/** Notifies an LED-code frame on the current connection. */
	public void sendLedCode(int... frame) {
		notify(ledCode, frame);
	}

	/** Notifies the range as custom settings opcode 3. */
	public void sendRange(int range) {
		notify(settingsNotify, 1, 3, range);
	}

	/** The link drops without the app asking for it. */
	public void loseConnection() {
		BluetoothGatt lost = gatt;
		later(lost, () -> app.onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED));
	}

	private void notify(BluetoothGattCharacteristic characteristic, int... frame) {
		byte[] bytes = new byte[frame.length];
		for (int i = 0; i < frame.length; i++) {
			bytes[i] = (byte) frame[i];
		}
		BluetoothGatt current = gatt;
		later(current, () -> {
			characteristic.setValue(bytes);
			app.onCharacteristicChanged(current, characteristic);
		});
	}

	private void later(BluetoothGatt target, Runnable callback) {
		mainHandler.post(() -> {
			if (!shadowOf(target).isClosed()) {
				callback.run();
			}
		});
	}

	private BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
		BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (BluetoothGattCharacteristic c : characteristics) {
			service.addCharacteristic(c);
		}
		services.add(service);
		return service;
	}

	private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		return c;
	}

	/** The app's callback, called on the main looper after the GATT call has returned. */
	private class AnswerLater extends BluetoothGattCallback {
		private final BluetoothGatt connection;
		private final BluetoothGattCallback app;

		AnswerLater(BluetoothGatt connection, BluetoothGattCallback app) {
			this.connection = connection;
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			later(connection, () -> app.onConnectionStateChange(g, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			later(connection, () -> app.onServicesDiscovered(g, status));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			later(connection, () -> app.onCharacteristicRead(g, c, status));
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			later(connection, () -> app.onDescriptorWrite(g, d, status));
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] frame = c.getValue().clone();
			if (c == keyCode) {
				keyFrames.add(frame);
			} else {
				settingsFrames.add(frame);
				if (c == newName) {
					shadowOf(device).setName(new String(frame, StandardCharsets.UTF_8));
				} else if (frame.length > 2 && frame[1] == 4) {
					shadowOf(device).setName(new String(Arrays.copyOfRange(frame, 2, 2 + frame[0]), StandardCharsets.UTF_8));
				}
			}
			later(connection, () -> app.onCharacteristicWrite(g, c, status));
		}
	}
}
