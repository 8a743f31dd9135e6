/*
 * Stand-in for the outgoing-mail service that delivers the recovery code to the saved address
 * (no mail server can be had here). It sends nothing: each message is written as a plain text
 * file ("To:", "Subject:", a blank line, the body) to the app's files/outbox folder, where a run
 * or a test reads it.
 */
package mail;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public final class MailSender {
    private MailSender() {
    }

    public static void send(Context context, String to, String subject, String body) throws IOException {
        File outbox = new File(context.getFilesDir(), "outbox");
        if (!outbox.isDirectory() && !outbox.mkdirs()) {
            throw new IOException("cannot create " + outbox);
        }
        File message = new File(outbox, System.currentTimeMillis() + ".eml");
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(message), StandardCharsets.UTF_8)) {
            writer.write("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n");
        }
        Log.i("MailSender", "message to " + to + " written to " + message);
    }
}
