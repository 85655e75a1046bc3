// Stand-in for the storage cluster's CLI over SSH, for local runs and tests: the command forms that
// the service runs, on the one state of Cluster. With a command it runs that command and ends; with
// none it is a shell with the prompt "dev::> " that runs each line it reads until its input ends.
package cluster;

import cluster.Cluster.Fault;
import cluster.Cluster.Share;
import cluster.Cluster.Svm;
import cluster.Cluster.User;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;

public class Cli implements Command, Runnable {
    static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    static final String NONE = "There are no entries matching your query.";

    final Cluster state;
    final String command;
    InputStream in;
    OutputStream out;
    ExitCallback exit;
    BufferedReader reader;
    PrintStream printer;

    Cli(Cluster state, String command) {
        this.state = state;
        this.command = command;
    }

    public void setInputStream(InputStream in) { this.in = in; }
    public void setOutputStream(OutputStream out) { this.out = out; }
    public void setErrorStream(OutputStream err) { }
    public void setExitCallback(ExitCallback exit) { this.exit = exit; }
    public void start(ChannelSession channel, Environment env) { new Thread(this).start(); }
    public void destroy(ChannelSession channel) { }

    public void run() {
        reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        printer = new PrintStream(out, true, StandardCharsets.UTF_8);
        boolean ok = false;
        try {
            if (command != null) {
                ok = execute(command);
            } else {
                printer.print("dev::> ");
                printer.flush();
                for (String line; (line = reader.readLine()) != null; ) {
                    printer.println(line);
                    printer.println();
                    ok = line.isBlank() || execute(line);
                    printer.println();
                    printer.print("dev::> ");
                    printer.flush();
                }
            }
        } catch (IOException e) {
            ok = false;
        } finally {
            exit.onExit(ok ? 0 : 1);
        }
    }

    boolean execute(String line) throws IOException {
        List<String> words = new ArrayList<>();
        Map<String, String> options = new HashMap<>();
        Matcher token = TOKEN.matcher(line);
        String option = null;
        while (token.find()) {
            String value = token.group(1) != null ? token.group(1) : token.group(2);
            if (option != null) {
                options.put(option, value);
                option = null;
            } else if (token.group(2) != null && value.startsWith("-")) {
                option = value.substring(1);
            } else {
                words.add(value);
            }
        }
        String name = String.join(" ", words).replaceFirst("^vserver ", "");
        try {
            String password = null;
            if (name.equals("cifs users-and-groups local-user create")) {
                password = askPassword("Enter the password: ", "Confirm the password: ");
            } else if (name.equals("cifs users-and-groups local-user set-password")) {
                user(options.get("vserver"), options.get("user-name"));
                password = askPassword("Enter the new password: ", "Confirm the new password: ");
            }
            synchronized (state) {
                printer.println(apply(name, options, password));
            }
            return true;
        } catch (Fault e) {
            printer.println("Error: command failed: " + e.getMessage());
            return false;
        }
    }

    String askPassword(String prompt, String confirm) throws IOException {
        printer.print(prompt);
        printer.flush();
        String password = reader.readLine();
        printer.print(confirm);
        printer.flush();
        if (password == null || !password.equals(reader.readLine())) {
            throw new Fault(0, "The passwords do not match.");
        }
        return password;
    }

    String apply(String name, Map<String, String> o, String password) {
        switch (name) {
            case "cifs create": {
                Svm svm = svm(o.get("vserver"));
                if (svm.cifsServer != null) {
                    throw new Fault(0, "duplicate entry: a CIFS server exists already for Vserver " + svm.name);
                }
                svm.cifsServer = o.get("cifs-server");
                return "CIFS server \"" + svm.cifsServer + "\" of Vserver \"" + svm.name + "\" is in workgroup \"" + o.get("workgroup") + "\".";
            }
            case "cifs show": {
                Svm svm = svm(o.get("vserver"));
                return svm.cifsServer == null ? NONE : "Vserver: " + svm.name + "\nCIFS Server NetBIOS Name: " + svm.cifsServer;
            }
            case "cifs users-and-groups local-user create": {
                Svm svm = svm(o.get("vserver"));
                if (state.user(svm.name, o.get("user-name")) != null) {
                    throw new Fault(0, "duplicate entry: user " + o.get("user-name"));
                }
                User user = new User();
                user.svm = svm.name;
                user.name = o.get("user-name");
                user.password = password;
                state.users.add(user);
                return "";
            }
            case "cifs users-and-groups local-user set-password":
                user(o.get("vserver"), o.get("user-name")).password = password;
                return "";
            case "cifs users-and-groups local-user delete":
                state.users.remove(user(o.get("vserver"), o.get("user-name")));
                return "";
            case "cifs users-and-groups local-user show": {
                User user = state.user(svm(o.get("vserver")).name, o.get("user"));
                return user == null ? NONE : "Vserver: " + user.svm + "\nUser Name: " + user.name;
            }
            case "cifs share access-control create": {
                Share share = share(o);
                user(o.get("vserver"), o.get("user-or-group"));
                if (share.acl.contains(o.get("user-or-group"))) {
                    throw new Fault(0, "duplicate entry: " + o.get("user-or-group") + " on share " + share.name);
                }
                share.acl.add(o.get("user-or-group"));
                return "";
            }
            case "cifs share access-control delete":
                if (!share(o).acl.remove(o.get("user-or-group"))) {
                    throw new Fault(0, "entry doesn't exist: " + o.get("user-or-group") + " on share " + o.get("share"));
                }
                return "";
            case "cifs share show": {
                String shares = state.shares.stream().filter(s -> s.name.equals(o.get("share-name")))
                        .map(s -> "Vserver: " + s.svm + "  Share: " + s.name).collect(Collectors.joining("\n"));
                return shares.isEmpty() ? NONE : shares;
            }
            default:
                throw new Fault(0, "\"" + name + "\" is not a recognized command");
        }
    }

    Svm svm(String name) {
        return Cluster.found(state.svm(name), "Vserver " + name);
    }

    User user(String svm, String name) {
        return Cluster.found(state.user(svm(svm).name, name), "user " + name);
    }

    Share share(Map<String, String> o) {
        return Cluster.found(state.share(svm(o.get("vserver")).name, o.get("share")), "share " + o.get("share"));
    }
}
