package device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.bluetooth.Checksum;
import ble.BleClient;
import protocol.AckMessage;
import protocol.CommandMessage;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;
import protocol.DeviceKind;
import protocol.Keyword;
import protocol.Message;
import protocol.MessageParser;
import protocol.UpdateMessage;
import protocol.ValueMessage;

/**
 * Stand-in for the pool robot's motor unit (with an optional robot), for the tests and the start
 * command: not part of the app. Set up per run with its version words and the values it holds, it
 * is reached over Robolectric's Bluetooth (the RFCOMM socket, or a GATT link with the UART service)
 * and found by a discovery, and it speaks the app's protocol: every answer is computed from what
 * the app sent and the state it holds.
 */
public class MotorUnit implements MessageParser.MessageListener {

    public static final String ADDRESS = "02:00:00:00:00:01";
    public static final String RFCOMM_NAME = "TOSSTEC MOTOR";
    public static final String BLE_NAME = "TOSSTEC LE";
    public static final int CHUNK = 0x400;
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every message the app wrote, in order (data chunks too). */
    public final List<Message> received = new CopyOnWriteArrayList<>();

    public final BluetoothDevice device;
    private final Map<DeviceKind, Long> versions = new EnumMap<>(DeviceKind.class);
    private final Map<DeviceKind, byte[]> images = new EnumMap<>(DeviceKind.class);
    private final Map<Long, Long> values = new ConcurrentHashMap<>();
    private final MessageParser parser = new MessageParser(this);
    private final StringBuilder frame = new StringBuilder();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean acknowledging = true;
    private boolean failingUpdate;
    private int sequence;
    private OutputStream toApp;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic tx;

    /**
     * @param motorVersion bits 24 and up hardware, 8-23 firmware, 0-7 flags (bit 0: a robot is
     *                     present; the low bits pick the model variant)
     * @param robotVersion the robot's word, asked for only when the motor's bit 0 is set
     */
    public MotorUnit(long motorVersion, long robotVersion) {
        versions.put(DeviceKind.MOT, motorVersion);
        versions.put(DeviceKind.ROB, robotVersion);
        // its configuration word carries the same variant bits
        values.put(key(CommandCode.RP_CONF_MOTOR, 0), motorVersion & 0xFF);
        Context app = RuntimeEnvironment.getApplication();
        device = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(ADDRESS);
    }

    public static long version(int hardware, int firmware, int flags) {
        return ((long) hardware << 24) | ((long) firmware << 8) | flags;
    }

    /** Holds a value for a code; for wall limits and error history its top byte picks the entry. */
    public MotorUnit hold(CommandCode code, long value) {
        values.put(key(code, value), value);
        return this;
    }

    /** Every update of this run ends in FAILED at its CS. */
    public MotorUnit failUpdate() {
        failingUpdate = true;
        return this;
    }

    /** Off: the app's values are no longer acknowledged (still answered). */
    public void setAcknowledging(boolean acknowledging) {
        this.acknowledging = acknowledging;
    }

    /** Takes the test's shared RFCOMM socket, which the app gets too, and reads what it writes. */
    public MotorUnit rfcomm() throws IOException {
        shadowOf(device).setName(RFCOMM_NAME);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        toApp = shadowOf(socket).getInputStreamFeeder();
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                for (int c; (c = fromApp.read()) != -1; ) {
                    onChar((char) c);
                }
                toApp.close();
            } catch (IOException ignored) {
            }
        }, "MotorUnit");
        reader.setDaemon(true);
        reader.start();
        return this;
    }

    /** Serves the UART service to the app's GATT connection, which it accepts once asked. */
    public MotorUnit ble() {
        shadowOf(device).setName(BLE_NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService service = new BluetoothGattService(BleClient.UART_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // the app's writes land in setValue
            service.addCharacteristic(new BluetoothGattCharacteristic(BleClient.UART_RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE) {
                @Override
                public boolean setValue(byte[] value) {
                    for (byte b : value) {
                        onChar((char) b);
                    }
                    return super.setValue(value);
                }
            });
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BleClient.UART_TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(notify);
            shadowOf(gatt).addDiscoverableService(service);
            this.tx = notify;
            this.gatt = gatt;
            main.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        });
        return this;
    }

    /** Answers the app's discovery: the unit found, then the discovery finished. */
    public void discover() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    /** Holds the value and sends it to the app with INF (e.g. RP_ERROR, RP_BRUSH_STATUS). */
    public synchronized void push(CommandCode code, long value) {
        hold(code, value);
        info(code, value);
    }

    /** The codes of the commands of that type received, in order. */
    public List<CommandCode> commands(CommandType type) {
        List<CommandCode> codes = new ArrayList<>();
        for (Message msg : received) {
            if (msg instanceof CommandMessage && ((CommandMessage) msg).getType() == type) {
                codes.add(((CommandMessage) msg).getCode());
            }
        }
        return codes;
    }

    private static long key(CommandCode code, long value) {
        boolean keyed = code == CommandCode.RP_WALL_LENGTH || code == CommandCode.RP_WALL_HEIGHT
                || code == CommandCode.RP_ERROR_HIST;
        return ((long) code.ordinal() << 32) | (keyed ? value & 0xFF000000L : 0);
    }

    /**
     * UPD frames are read here, as MessageParser takes neither GET_VERSION (its '_' splits it) nor
     * a data chunk (longer than its fields); the others go through MessageParser.
     */
    private synchronized void onChar(char c) {
        if (c == '!') {
            frame.setLength(0);
        }
        frame.append(c);
        parser.feedChar(c);
        int n = frame.length();
        if (frame.indexOf("!UPD_") == 0 && frame.charAt(n - 5) == '_'
                && Checksum.checksum(frame.substring(0, n - 5)).contentEquals(frame.subSequence(n - 4, n))) {
            onUpdate(DeviceKind.valueOf(frame.substring(5, 8)), frame.substring(9, n - 5));
            frame.setLength(0);
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (msg instanceof UpdateMessage) {
            return;
        }
        received.add(msg);
        if (msg instanceof ValueMessage) {
            if (acknowledging) {
                send(AckMessage.of(msg.address, ((ValueMessage) msg).value));
            }
            if (msg instanceof CommandMessage) {
                onCommand((CommandMessage) msg);
            }
        }
    }

    private void onCommand(CommandMessage cmd) {
        switch (cmd.getType()) {
            case SET:
                long value = cmd.getValue();
                boolean wallLimit = cmd.getCode() == CommandCode.RP_WALL_HEIGHT
                        || cmd.getCode() == CommandCode.RP_WALL_LENGTH;
                if (wallLimit && (value & 0xFF) == 0xFF) {
                    // 0xFF switches the wall's auto on (bit 8), keeping its last limit
                    long last = values.getOrDefault(key(cmd.getCode(), value), 0L);
                    value = value & 0xFF000000L | 1 << 8 | last & 0xFF;
                }
                hold(cmd.getCode(), value);
                // fall through: SET is answered with the value held
            case GET:
                long key = key(cmd.getCode(), cmd.getValue());
                info(cmd.getCode(), values.getOrDefault(key, key & 0xFF000000L));
                break;
        }
    }

    /** @param rest the keyword and its value, e.g. "GET_VERSION" or "CS_0203" */
    private void onUpdate(DeviceKind kind, String rest) {
        Keyword command = null;
        String value = null;
        for (Keyword keyword : Keyword.values()) {
            if (rest.equals(keyword.name()) || rest.startsWith(keyword.name() + "_")) {
                command = keyword;
                value = rest.equals(keyword.name()) ? null : rest.substring(keyword.name().length() + 1);
            }
        }
        received.add(new UpdateMessage(kind, command, value));
        switch (command) {
            case GET_VERSION:
                String hex = Long.toHexString(versions.get(kind)).toUpperCase();
                send(new UpdateMessage(kind, Keyword.VERSION, hex));
                break;
            case START:
                images.put(kind, new byte[0]);
                send(new UpdateMessage(kind, Keyword.DR, String.format("%08X%04X", 0, CHUNK)));
                break;
            case DS:
                onChunk(kind, value);
                break;
            case CS:
                String text = versionText(images.get(kind), kind == DeviceKind.MOT ? 65536 : 131072);
                if (failingUpdate || text == null || !text.equals(value)) {
                    send(new UpdateMessage(kind, Keyword.FAILED));
                } else {
                    long firmware = Integer.parseInt(text, 16);
                    versions.put(kind, versions.get(kind) & ~0xFFFF00L | firmware << 8);
                }
                break;
        }
    }

    /** Stores a chunk and asks for the next one; a short chunk ends the transfer. */
    private void onChunk(DeviceKind kind, String arg) {
        int offset = Integer.parseInt(arg.substring(0, 8), 16);
        int size = Integer.parseInt(arg.substring(8, 12), 16);
        byte[] image = images.getOrDefault(kind, new byte[0]);
        image = Arrays.copyOf(image, Math.max(image.length, offset + size));
        for (int i = 0; i < size; i++) {
            image[offset + i] = (byte) Integer.parseInt(arg.substring(12 + 2 * i, 14 + 2 * i), 16);
        }
        images.put(kind, image);
        send(size < CHUNK ? new UpdateMessage(kind, Keyword.CR)
                          : new UpdateMessage(kind, Keyword.DR, String.format("%08X%04X", offset + size, CHUNK)));
    }

    private static String versionText(byte[] image, int offset) {
        if (image == null || image.length < offset) {
            return null;
        }
        int end = offset;
        while (end < image.length && image[end] != 0) {
            end++;
        }
        return new String(image, offset, end - offset, Message.charset);
    }

    private void info(CommandCode code, long value) {
        String hexCode = String.format("%02X%02X%08X", CommandType.INF.ordinal(), code.code, value);
        send(CommandMessage.parse(1, hexCode, Integer.toHexString(sequence++ & 0xF).toUpperCase()));
    }

    /** Over RFCOMM into the socket; over BLE as notifications of up to 20 bytes, on the main looper. */
    private synchronized void send(Message msg) {
        byte[] bytes = msg.encode().getBytes(Message.charset);
        if (toApp != null) {
            try {
                toApp.write(bytes);
                toApp.flush();
            } catch (IOException ignored) {
            }
            return;
        }
        for (int i = 0; i < bytes.length; i += 20) {
            byte[] part = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
            main.post(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx, part));
        }
    }
}
