package ru.pelraro;

import android.app.Application;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import mailserver.MailServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.net.RequestArbitor;

/** A job test against the stand-in server: started before each test, with the app pointed at it, and stopped after. */
public abstract class StandInTest {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected MailServer server;

    @Before
    public void startServer() throws Exception {
        RequestArbitor.getInstance().clear(); // the singleton still holds requests of earlier tests' sandboxes
        server = StandInServer.start(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Subjects of the messages a list's adapter holds, in its order. */
    protected static List<String> subjectsOf(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MailMessage) {
                out.add(((MailMessage) list.getItemAtPosition(i)).getSubject());
            }
        }
        return out;
    }
}
