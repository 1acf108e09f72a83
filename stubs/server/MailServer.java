// Stand-in for the crash-report mail server, which cannot be had here: SMTP on subethasmtp that
// requires STARTTLS (certificate for smtp.163.com in smtp.p12 beside it), accepts the login and keeps
// each message it receives.
package stubs;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.server.SMTPServer;

public class MailServer {
    public final List<String> logins = new CopyOnWriteArrayList<>();
    public final List<byte[]> messages = new CopyOnWriteArrayList<>();
    private final SMTPServer server;

    public MailServer(int port) throws Exception {
        server = SMTPServer.port(port).hostName("smtp.163.com").requireTLS().requireAuth()
                .startTlsSocketFactory(CompanyServer.tls("stubs/server/smtp.p12"))
                .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, pwd, context) -> logins.add(user)))
                .messageHandler((context, from, to, data) -> messages.add(data))
                .build();
        server.start();
    }

    public void stop() {
        server.stop();
    }
}
