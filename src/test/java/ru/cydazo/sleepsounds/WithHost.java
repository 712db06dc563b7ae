package ru.cydazo.sleepsounds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.cydazo.sleepsounds.example.ExampleHost;

/** Starts the app on the example host before each test and ends its process after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithHost {
    protected ExampleHost host;

    @Before
    public void startApp() throws Exception {
        host = new ExampleHost().start();
    }

    @After
    public void finishApp() {
        host.finish();
    }

    /** Runs the lines as the calls file would and returns what they printed, a line each. */
    protected String run(String... lines) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            for (String printed : host.line(line)) out.append(printed).append('\n');
        }
        return out.toString();
    }

    /** The data of the last printed line that starts with the prefix. */
    protected static JSONObject last(String out, String prefix) throws Exception {
        String line = out.substring(out.lastIndexOf(prefix));
        return new JSONObject(line.substring(line.indexOf('{'), line.indexOf('\n')));
    }
}
