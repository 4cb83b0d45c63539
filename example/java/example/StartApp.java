package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseData;

import app.ble.StickBleManager;

import core.DebugLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stick.Stick;

/**
 * Starts the app and plays the Dart side's part from the session file that -Dsession names, one
 * line at a time:
 *   METHOD ARG               a method call; ARG is text, a whole number, a list [a, 2, 3] or
 *                            absent; a blank method name is written ""
 *   stick NAME ADDRESS RSSI  a stick advertises to the running scans
 *   reply HEX [HEX ...]      what the sticks answer to their next writes (the last one stays)
 * After each line it prints the answer, the events the app sent, the writes the sticks got and
 * the advertised data whenever advertising starts.
 */
@RunWith(RobolectricTestRunner.class)
public final class StartApp {
    private final Map<String, Stick> sticks = new LinkedHashMap<>();
    private final Map<Stick, Integer> writesShown = new LinkedHashMap<>();
    private int eventsShown;
    private int statesShown;
    private AdvertiseData advertised;

    @Test
    public void run() throws Exception {
        Phone phone = Phone.start();
        for (String line : Files.readAllLines(Path.of(System.getProperty("session")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.trim().split(" ", 2);
            String rest = words.length > 1 ? words[1].trim() : null;
            if (words[0].equals("stick")) {
                String[] stick = rest.split(" ");
                sticks.computeIfAbsent(stick[0], name -> new Stick(name, stick[1])).advertise(Integer.parseInt(stick[2]));
                phone.settle();
            } else if (words[0].equals("reply")) {
                String[] hex = rest.split(" ");
                byte[][] answers = new byte[hex.length][];
                for (int i = 0; i < hex.length; i++) {
                    answers[i] = StickBleManager.hexToBytes(hex[i]);
                }
                sticks.values().forEach(stick -> stick.reply(answers));
            } else {
                String method = words[0].equals("\"\"") ? "" : words[0];
                System.out.println("  answer: " + phone.call(method, argument(rest)).toString().replace("\r\n", "\\r\\n"));
            }
            show(phone);
        }
    }

    private static Object argument(String text) {
        if (text == null) {
            return null;
        }
        if (text.startsWith("[") && text.endsWith("]")) {
            List<Object> list = new ArrayList<>();
            for (String item : text.substring(1, text.length() - 1).split(",")) {
                list.add(argument(item.trim()));
            }
            return list;
        }
        return text.matches("-?\\d+") ? (Object) Integer.valueOf(text) : text;
    }

    private void show(Phone phone) {
        List<String> events = phone.app.eventSink.events;
        for (; eventsShown < events.size(); eventsShown++) {
            System.out.println("  event: " + events.get(eventsShown));
        }
        List<String> states = phone.app.resultQueue.events;
        for (; statesShown < states.size(); statesShown++) {
            System.out.println("  state: " + states.get(statesShown));
        }
        for (Map.Entry<String, Stick> stick : sticks.entrySet()) {
            List<String> writes = stick.getValue().writes;
            for (int i = writesShown.getOrDefault(stick.getValue(), 0); i < writes.size(); i++) {
                System.out.println("  write to " + stick.getKey() + ": " + writes.get(i));
            }
            writesShown.put(stick.getValue(), writes.size());
        }
        AdvertiseData data = shadowOf(DebugLog.get().advertiser().advertiser).getLastAdvertisingData();
        if (data != null && data != advertised) {
            advertised = data;
            System.out.println("  advertising: " + StickBleManager.toHex(data.getManufacturerSpecificData().get(192)));
        }
    }
}
