/*
 * Tests MessageParser's rules on raw ASCII input and Message.encode against frames built here,
 * plus the size of DataChunkMessage's last chunk. One parser per test appends each parsed message
 * to received, so results are checked by index in arrival order. The last test loads the real
 * firmware images through a FirmwareLoader and reads chunks of the motor image.
 */
package protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinevan.tosstecupdater.service.FirmwareLoader;
import com.brinevan.tosstecupdater.service.TosstecService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.bluetooth.Checksum;
import protocol.CommandMessage.CommandCode;
import protocol.CommandMessage.CommandType;

/**
 * The device link's protocol rules: what MessageParser takes from the received bytes,
 * and the data chunks sent from the firmware images.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {

    private final List<Message> received = new ArrayList<>();
    private final MessageParser parser = new MessageParser(received::add);

    /** The frame with its checksum. */
    private static String frame(String text) {
        // The checksum covers the whole text, '!' included, and follows it after one more '_'.
        return text + "_" + Checksum.checksum(text);
    }

    private void feed(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        parser.feedBytes(bytes, bytes.length);
    }

    @Test
    public void damagedFramesAreDropped() {
        // Only the last frame is whole: a checksummed text without '!' is noise.
        String noise = frame("1CON_6");
        // The checksum of "!1CON_6" is put on "!1CON_5", so text and checksum disagree.
        String wrongChecksum = "!1CON_5_" + Checksum.checksum("!1CON_6");
        String emptyField = frame("!1CON__5");
        // 65 digits exceed the longest field the parser takes.
        String overLong = frame("!1CON_" + "0".repeat(65) + "5");
        // This frame has no checksum before the next '!', which starts a new frame.
        String cutByNext = "!1CON_7_";
        feed(noise + wrongChecksum + emptyField + overLong + cutByNext + frame("!1CON_5"));

        assertEquals(1, received.size());
        ValueMessage value = (ValueMessage) received.get(0);
        assertEquals(MessageType.CON, value.type);
        assertEquals(Integer.valueOf(1), value.address);
        // "!1CON_5" gives address 1, type CON and value 5.
        assertEquals(5, value.value);
    }

    @Test
    public void versionReplyNeedsItsValue() {
        feed(frame("!UPD_MOT_VERSION"));
        assertEquals(0, received.size());

        feed(frame("!UPD_MOT_VERSION_32020303"));
        UpdateMessage version = (UpdateMessage) received.get(0);
        assertEquals(DeviceKind.MOT, version.device);
        assertEquals(Keyword.VERSION, version.command);
        assertEquals(Long.valueOf(0x32020303L), version.hexValue());
    }

    @Test
    public void commandCodesFollowTheType() {
        // The hex field is a type byte, a code byte and an eight-digit value, and the last field
        // is the message's own value.
        feed(frame("!1CMD_010100000000_3"));
        feed(frame("!1CMD_040100000005_4"));
        // The same code byte 01 reads as RX_START for type 01 (EXE) but as RP_LED_STATUS for type
        // 04 (INF). Type FF is NONE, with code 09 read as RP_ERROR.
        feed(frame("!1CMD_FF0900000002_5"));

        CommandMessage exe = (CommandMessage) received.get(0);
        assertEquals(CommandType.EXE, exe.getType());
        assertEquals(CommandCode.RX_START, exe.getCode());
        CommandMessage inf = (CommandMessage) received.get(1);
        assertEquals(CommandType.INF, inf.getType());
        assertEquals(CommandCode.RP_LED_STATUS, inf.getCode());
        assertEquals(5L, inf.getValue());
        // getValue is the eight hex digits, 5, and ValueMessage.value is the trailing field, 4.
        assertEquals(4, ((ValueMessage) inf).value);
        CommandMessage unknown = (CommandMessage) received.get(2);
        assertEquals(CommandType.NONE, unknown.getType());
        assertEquals(CommandCode.RP_ERROR, unknown.getCode());
    }

    @Test
    public void parsedMessagesEncodeAsReceived() {
        String con = frame("!ACON_B");
        String ack = frame("!2ACK_C");
        feed(con + ack);

        assertEquals(con, received.get(0).encode());
        AckMessage parsedAck = (AckMessage) received.get(1);
        // Address and values are hex digits, so the ACK's C is 12.
        assertEquals(12, parsedAck.value);
        assertEquals(ack, parsedAck.encode());
        // The app's acknowledgement of the CON above.
        ValueMessage value = (ValueMessage) received.get(0);
        // The acknowledgement carries the CON's own address and value, A and B.
        assertEquals(frame("!AACK_B"), AckMessage.of(value.address, value.value).encode());
    }

    @Test
    public void dataChunkStopsAtTheImageEnd() throws Exception {
        TosstecService service = Robolectric.buildService(TosstecService.class).create().get();
        // FirmwareLoader's constructor is not public, so it is reached by reflection with a
        // created service.
        Constructor<FirmwareLoader> constructor =
                FirmwareLoader.class.getDeclaredConstructor(TosstecService.class);
        constructor.setAccessible(true);
        FirmwareLoader loader = constructor.newInstance(service);
        loader.load();
        // Loading completes asynchronously, and this waits up to 500 × 10 ms, which is 5 s.
        for (int i = 0; i < 500 && !loader.isReady(); i++) {
            Thread.sleep(10);
        }
        assertTrue("firmware images not loaded", loader.isReady());
        assertEquals("0203", loader.getVersion(DeviceKind.MOT));
        assertEquals("0105", loader.getVersion(DeviceKind.ROB));

        // The last chunk, from the version text at 65536, asks for 256 bytes and gets the rest.
        int length = loader.getFirmware(DeviceKind.MOT).length;
        // This asks for offset 0x00010000 and size 0x0100. The image ends before 0x10100, so the
        // chunk holds length - 0x10000 bytes: "0203" in ASCII, then zeros.
        String tail = new DataChunkMessage(DeviceKind.MOT, "000100000100", loader).encode();
        assertEquals(frame("!UPD_MOT_DS_00010000" + String.format("%04X", length - 0x10000)
                + "30323033" + "00".repeat(length - 0x10004)), tail);

        String end = String.format("%08X", length);
        // A chunk starting at the image length gets size 0000 and no data.
        String past = new DataChunkMessage(DeviceKind.MOT, end + "0040", loader).encode();
        assertEquals(frame("!UPD_MOT_DS_" + end + "0000"), past);
    }
}
