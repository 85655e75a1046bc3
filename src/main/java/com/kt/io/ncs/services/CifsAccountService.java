/*
 * Manages CIFS servers, local users and share access rules on a remote storage CLI, and reads
 * share ACLs and share lists over a REST API. SSH-based methods build a command with arguments
 * quoted by cliValue and start sshpass/ssh as a child process with the environment from
 * sshEnvironment. They then either read stdout to the end looking for marker text, or drive an
 * interactive session: a Scanner waits for prompt text, then the command or password is written to
 * stdin. REST methods resolve the share id and SVM id through ShareService, send a GET with basic
 * auth from AuthManager, and map the JSON with Jackson. cifsPermissionOperator joins both paths by
 * granting access over SSH and polling the REST ACL list until the user shows up.
 */
package com.kt.io.ncs.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.kt.io.ncs.NcsApplication;
import com.kt.io.ncs.components.AuthManager;
import com.kt.io.ncs.components.EndpointManager;
import com.kt.io.ncs.models.cifs.CifsShareAcls;
import com.kt.io.ncs.models.cifsShares.CifsShares;
import com.kt.io.ncs.views.cifs.acls.Acls;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class CifsAccountService {
    private static final Logger log = LoggerFactory.getLogger(CifsAccountService.class);

    @Autowired
    ShareService shareService;

    @Autowired
    AuthManager authManager;

    @Autowired
    EndpointManager endpointManager;

    /**
     * Wraps a value in double quotes for the remote CLI and rejects any value holding a double
     * quote or an ISO control character such as a newline. Either would end the quoted argument or
     * the command line early. String.valueOf turns null into the text "null", so null becomes
     * "\"null\"" instead of failing. Example: "svm1" gives "\"svm1\"", while "a\"b" throws
     * IllegalArgumentException.
     */
    private static String cliValue(String value) {
        String text = String.valueOf(value);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || Character.isISOControl(c)) {
                throw new IllegalArgumentException("Invalid CLI parameter value: " + text);
            }
        }
        return "\"" + text + "\"";
    }

    // sshpass -e reads the password from SSHPASS, so it is not in the process's argument list
    private String[] sshEnvironment() {
        // Runtime.exec with an envp array replaces the child's whole environment, so the current
        // one is copied first to keep PATH and similar entries, then SSHPASS is added.
        Map<String, String> environment = new HashMap<String, String>(System.getenv());
        environment.put("SSHPASS", endpointManager.getSshPassword());
        return environment.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).toArray(String[]::new);
    }

    public void cifsVserverCreate(String svmName, String cifsName, String workGroup, String shareType) throws Exception {
        // No remote command is given, so ssh opens an interactive CLI session; cmd is typed into
        // stdin later, and its trailing newline submits it.
        String sshCmd = String.format("sshpass -e ssh %s", endpointManager.getSshDestination(shareType));
        String cmd = String.format("vserver cifs create -vserver %s -cifs-server %s -workgroup %s -status-admin up\n", cliValue(svmName), cliValue(cifsName), cliValue(workGroup));
        log.info("CMD : " + cmd);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(sshCmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        OutputStream stdin = process.getOutputStream();
        OutputStreamWriter osw_stdin = new OutputStreamWriter(stdin);
        BufferedWriter bw_stdin = new BufferedWriter(osw_stdin);

        Scanner scanner = new Scanner(br_stdout);

        // Whitespace tokens are joined with one space each, so the prompt "dev::> " matches once
        // its token has been read and the space appended. If output ends first, the IOException
        // carries everything seen so far.
        String scan_line = "";
        do {
            if (scanner.hasNext()) {
                scan_line += scanner.next() + " ";
            } else {
                throw new IOException("The CLI output ended before its prompt: " + scan_line);
            }
        } while (!scan_line.contains("dev::> "));

        // The command is written only after the prompt appears, so the CLI is ready to read it.
        bw_stdin.write(cmd);
        bw_stdin.flush();

        // Exactly four lines are read after the command and only logged at debug level. Each
        // nextLine blocks until a line arrives and throws NoSuchElementException if output ends
        // sooner. The lines are not inspected, so the method returns normally whatever the CLI
        // printed.
        log.debug("scan_line : " + scanner.nextLine());
        log.debug("scan_line : " + scanner.nextLine());
        log.debug("scan_line : " + scanner.nextLine());
        log.debug("scan_line : " + scanner.nextLine());

        // Closing stdin ends the input to the ssh child; the method does not wait for the process
        // to exit.
        stdout.close();
        isr_stdout.close();
        br_stdout.close();
        stdin.close();
        osw_stdin.close();
        bw_stdin.close();
        scanner.close();
    }

    /**
     * Reads stdout to the end and returns false if any line contains "Error". It returns true
     * otherwise, including when there is no output at all. Stderr is not read.
     */
    public boolean cifsServerExist(String svmName, String shareType) throws IOException {
        String cmd = String.format("sshpass -e ssh %s vserver cifs show -vserver %s", endpointManager.getSshDestination(shareType), cliValue(svmName));
        log.info("CMD : vserver cifs show -vserver {}", endpointManager.getSshDestination(shareType));
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        String result = null;
        boolean ret = true;
        while ((result = br_stdout.readLine()) != null) {
            if (result.contains("Error")) {
                ret = false;
            }
        }

        stdout.close();
        isr_stdout.close();
        br_stdout.close();

        return ret;
    }
    /**
     * The remote command asks for the password twice through prompts. Returns "Success" when no
     * "Error:" text is seen; otherwise it returns the collected error text.
     */
    public String localUserCreate(String userId, String svmName, String password, String shareType) throws IOException {
        String cmd = String.format("sshpass -e ssh -o StrictHostKeyChecking=no %s vserver cifs users-and-groups local-user create -user-name %s -is-account-disabled false -vserver %s", endpointManager.getSshDestination(shareType), cliValue(userId), cliValue(svmName));
        String result = "";
        log.info("CMD : vserver cifs users-and-groups local-user create -user-name {} -is-account-disabled false -vserver {}", userId, svmName);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        OutputStream stdin = process.getOutputStream();
        OutputStreamWriter osw_stdin = new OutputStreamWriter(stdin);
        BufferedWriter bw_stdin = new BufferedWriter(osw_stdin);

        Scanner scanner = new Scanner(br_stdout);

        String scan_line = "";

        // Checks run after every token. After "Enter the password: " the buffer is cleared, so the
        // confirmation prompt is matched in fresh text, and the loop ends once the confirmation is
        // sent. If "Error:" shows up before the prompts finish, every remaining line is drained
        // into result and the loop ends.
        while(true){
            if (scanner.hasNext()) {
                scan_line += scanner.next() + " ";
            } else {
                throw new IOException("The CLI output ended before the password prompts: " + scan_line);
            }
            if(scan_line.contains("Enter the password: ")){
                bw_stdin.write(password+"\n");
                bw_stdin.flush();
                scan_line = "";
            }
            else if(scan_line.contains("Confirm the password: ")){
                bw_stdin.write(password+"\n");
                bw_stdin.flush();
                break;
            }
            if(scan_line.contains("Error:")){
                result = "";
                while (scanner.hasNextLine()){
                    scan_line += scanner.nextLine();
                }
                result = scan_line;
                break;
            }
        }
        // Reads the output left after the passwords, line by line, and appends the first line
        // containing "Error:" to result. After the error branch above the reader is already at its
        // end, so this loop ends at once.
        while ((scan_line = br_stdout.readLine()) != null) {
            if(scan_line.contains("Error:")){
                result += scan_line;
                break;
            }
        }

        stdout.close();
        isr_stdout.close();
        br_stdout.close();
        stdin.close();
        osw_stdin.close();
        bw_stdin.close();
        scanner.close();

        // An empty result means neither loop saw "Error:".
        if(result.equals(""))
        {
            result = "Success";
        }
        return result;
    }

    /**
     * Works like cifsVserverCreate, but closes right after sending the command without reading any
     * reply. cifsPermissionOperator confirms the effect through the REST ACL list.
     */
    public void userPermissionCreate(String svmName, String shareName, String userId, String shareType) throws IOException {
        String sshCmd = String.format("sshpass -e ssh %s", endpointManager.getSshDestination(shareType));
        String cmd = String.format("vserver cifs share access-control create -vserver %s -share %s -user-or-group %s -permission Full_Control\n",cliValue(svmName),cliValue(shareName),cliValue(userId));
        log.info("CMD : " + cmd);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(sshCmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        OutputStream stdin = process.getOutputStream();
        OutputStreamWriter osw_stdin = new OutputStreamWriter(stdin);
        BufferedWriter bw_stdin = new BufferedWriter(osw_stdin);

        Scanner scanner = new Scanner(br_stdout);

        String scan_line = "";
        // Waits for the CLI prompt before typing, in the same way as cifsVserverCreate.
        do {
            if (scanner.hasNext()) {
                scan_line += scanner.next() + " ";
            } else {
                throw new IOException("The CLI output ended before its prompt: " + scan_line);
            }
        } while (!scan_line.contains("dev::> "));

        bw_stdin.write(cmd);
        bw_stdin.flush();

        stdout.close();
        isr_stdout.close();
        br_stdout.close();
        stdin.close();
        osw_stdin.close();
        bw_stdin.close();
        scanner.close();
    }

    /**
     * Returns "Success", or the text from index 22 onward of the last line containing "Error".
     * Example: a 30-character error line yields its last 8 characters. An error line shorter than
     * 22 characters makes substring throw StringIndexOutOfBoundsException.
     */
    public String localUserDelete(String userId, String svmName, String shareType) throws IOException {
        // -o StrictHostKeyChecking=no: connect without host key verification
        String cmd = String.format("sshpass -e ssh -o StrictHostKeyChecking=no %s vserver cifs users-and-groups local-user delete -vserver %s -user-name %s", endpointManager.getSshDestination(shareType), cliValue(svmName), cliValue(userId));
        log.info("CMD : vserver cifs users-and-groups local-user delete -vserver {} -user-name {}", svmName, userId);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());
        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        String result = null;
        String message = null;
        // A later error line overwrites an earlier one, so the last one wins.
        while ((result = br_stdout.readLine()) != null) {
            log.debug("result : " + result);
            if(result.contains("Error")){
                message = result.substring(22);
            }
        }

        if(message == null)
        {
            message = "Success";
        }
        stdout.close();
        isr_stdout.close();
        br_stdout.close();

        return message;
    }

    /**
     * Parses the result the same way as localUserDelete; note that shareType comes first in this
     * parameter list.
     */
    public String userPermissionDelete(String shareType, String shareName, String svmName, String userId) throws IOException {
        String cmd = String.format("sshpass -e ssh %s vserver cifs share access-control delete -vserver %s -share %s -user-or-group %s -permission Full_Control", endpointManager.getSshDestination(shareType), cliValue(svmName), cliValue(shareName), cliValue(userId));
        log.info("CMD : vserver cifs share access-control delete -vserver {} -share {} -user-or-group {} -permission Full_Control", svmName, shareName, userId);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());
        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        String result = null;
        String message = null;
        while ((result = br_stdout.readLine()) != null) {
            if(result.contains("Error")){
                message = result.substring(22);
            }
        }

        if(message == null)
        {
            message = "Success";
        }
        stdout.close();
        isr_stdout.close();
        br_stdout.close();

        return message;
    }

    /**
     * Same prompt flow as localUserCreate, but the prompts read "Enter the new password: " and
     * "Confirm the new password: ". If output ends after an "Error:" token was read, the trimmed
     * tokens become the result and no exception is thrown.
     */
    public String localUserPasswordChange(String userId, String svmName, String password, String shareType) throws IOException {
        String cmd = String.format("sshpass -e ssh %s cifs users-and-groups local-user set-password -vserver %s -user-name %s", endpointManager.getSshDestination(shareType), cliValue(svmName), cliValue(userId));
        log.info("CMD : cifs users-and-groups local-user set-password -vserver {} -user-name {}", svmName, userId);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        OutputStream stdin = process.getOutputStream();
        OutputStreamWriter osw_stdin = new OutputStreamWriter(stdin);
        BufferedWriter bw_stdin = new BufferedWriter(osw_stdin);

        Scanner scanner = new Scanner(br_stdout);

        String result = "";
        String scan_line = "";
        // The two prompt checks are separate ifs. Right after the first prompt clears the buffer
        // it is empty, so the second check cannot match in the same pass.
        while(true){
            if (scanner.hasNext()) {
                scan_line += scanner.next() + " ";
            } else if (scan_line.contains("Error:")) {
                result = scan_line.trim();
                break;
            } else {
                throw new IOException("The CLI output ended before the password prompts: " + scan_line);
            }
            if(scan_line.contains("Enter the new password: ")){
                bw_stdin.write(password+"\n");
                bw_stdin.flush();
                scan_line = "";

            }
            if(scan_line.contains("Confirm the new password: ")){
                bw_stdin.write(password+"\n");
                bw_stdin.flush();
                break;
            }
        }

        // Any "Error:" line printed after the confirmation is appended to result; the loop stops
        // at the first one.
        while ((scan_line = br_stdout.readLine()) != null) {
            log.debug("line : " + scan_line);
            if(scan_line.contains("Error:")){
                result += scan_line;
                break;
            }
        }

        stdout.close();
        isr_stdout.close();
        br_stdout.close();
        stdin.close();
        osw_stdin.close();
        bw_stdin.close();
        scanner.close();

        if(result.equals(""))
        {
            result = "Success";
        }
        return result;
    }

    /**
     * Looks up the share id by name, then the SVM uuid that owns it, and GETs that share's ACL
     * list. Returns the record count and the user_or_group values in response order, with
     * duplicates kept.
     */
    public Acls localUserInfo(String shareName, String shareType) throws IOException {
        String shareId = shareService.shareIdGetByName(shareName, shareType);
        String svmId = shareService.svmIdGetByShareId(shareId, shareType);
        //GET user_id
        //  /api/protocols/cifs/shares/{svm.uuid}/{name}/acls
        String url = String.format(endpointManager.getEndpoint(shareType)+"/api/protocols/cifs/shares/%s/%s/acls", svmId, shareName);
        log.info("API : " + url);

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        // Unknown JSON properties are ignored, so the model classes need only the fields they map.
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        HttpHeaders header = new HttpHeaders();
        header.setBasicAuth(authManager.getAuthBasic());
        HttpEntity httpEntity = new HttpEntity(header);

        ResponseEntity<String> res = restTemplate.exchange(url, HttpMethod.GET, httpEntity, String.class);

        // A malformed body makes readValue throw JsonProcessingException, which is an IOException
        // and reaches the caller.
        CifsShareAcls cifsShareAcls = objectMapper.readValue(res.getBody(), CifsShareAcls.class);

        ArrayList<String> user_ids = new ArrayList<String>();

        cifsShareAcls.getRecords().stream().forEach(s -> {
            user_ids.add(s.getUserOrGroup());
        });

        Acls acls = new Acls();
        // The count is taken from getNumRecords in the response, not from the size of user_ids.
        acls.setRecords(cifsShareAcls.getNumRecords());
        acls.setUserIds(user_ids);

        return acls;
    }

    /**
     * Returns true unless some output line contains the exact no-entries message. An empty reply
     * or any other error text also yields true.
     */
    public boolean userIdExist(String svmName, String userId, String shareType) throws IOException {
        String cmd = String.format("sshpass -e ssh %s vserver cifs users-and-groups local-user show -vserver %s -user %s", endpointManager.getSshDestination(shareType), cliValue(svmName), cliValue(userId));
        log.info("CMD : vserver cifs users-and-groups local-user show -vserver {} -user {}", svmName, userId);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        String result = null;
        Boolean ret = true;
        while ((result = br_stdout.readLine()) != null) {
            if (result.contains("There are no entries matching your query.")) {
                ret = false;
            }
        }

        stdout.close();
        isr_stdout.close();
        br_stdout.close();

        return ret;
    }

    /**
     * Same check as userIdExist, but it searches all vservers for the share name.
     */
    public boolean cifsShareExist(String shareName, String shareType) throws IOException {
        String cmd = String.format("sshpass -e ssh %s vserver cifs share show -share-name %s", endpointManager.getSshDestination(shareType), cliValue(shareName));
        log.info("CMD : vserver cifs share show -share-name {}", shareName);
        Runtime rt = Runtime.getRuntime();
        Process process = rt.exec(cmd, sshEnvironment());

        //자식 프로세스의 입출력 스트림과 연결
        InputStream stdout = process.getInputStream();
        InputStreamReader isr_stdout = new InputStreamReader(stdout);
        BufferedReader br_stdout = new BufferedReader(isr_stdout);

        String result = null;
        Boolean ret = true;
        while ((result = br_stdout.readLine()) != null) {
            if (result.contains("There are no entries matching your query.")) {
                ret = false;
            }
        }

        stdout.close();
        isr_stdout.close();
        br_stdout.close();

        return ret;
    }

    /**
     * Returns the names of all shares on the SVM that owns shareName, minus the administrative
     * shares listed below. A JSON parse failure prints the stack trace and leaves the list empty;
     * HTTP errors from exchange are not caught.
     */
    public ArrayList<String> cifsShareList(String shareName, String shareType) {
        final String shareId = shareService.shareIdGetByName(shareName, shareType);
        String restApi = "/api/protocols/cifs/shares/%s";
        String svmId = shareService.svmIdGetByShareId(shareId, shareType);
        restApi = String.format(restApi, svmId);
        restApi = endpointManager.getEndpoint(shareType) + restApi;
        log.info("API : " + restApi);

        // Matched exactly and case-sensitively against the returned names.
        String[] exceptionList = {"admin$", "c$", "ipc$"};

        RestTemplate restTemplate = NcsApplication.applicationContext.getBean(RestTemplate.class);
        ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        HttpHeaders header = new HttpHeaders();
        header.setBasicAuth(authManager.getAuthBasic());
        HttpEntity<String> entity = new HttpEntity(header);
        ArrayList<String> sharesName = new ArrayList<String>();

        ResponseEntity<String> res = restTemplate.exchange(restApi, HttpMethod.GET, entity, String.class);

        try {
            CifsShares cifsShares = objectMapper.readValue(res.getBody(), CifsShares.class);

            for (com.kt.io.ncs.models.cifsShares.RecordsItem recordsItem : cifsShares.getRecords()) {
                sharesName.add(recordsItem.getName());
                log.info("share name : " + recordsItem.getName());
            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        for (String item : exceptionList) {
            if (sharesName.contains(item)) {
                // remove(Object) drops only the first matching entry, so a duplicate name would
                // stay.
                sharesName.remove(item);
            }
        }
        return sharesName;
    }

    /**
     * Grants Full_Control and then polls the ACL until userId appears. Trace: tries starts at 1,
     * and each failed check compares tries with 10 before incrementing it. Failed checks with
     * tries 1 to 9 each re-create the permission, sleep 500 ms and fetch the ACL again. The tenth
     * failed check throws. That totals up to 10 create calls, 10 ACL reads and 4.5 s of sleep.
     */
    public void cifsPermissionOperator(String svmName, String shareName, String userId, String shareType) throws IOException, InterruptedException {
        userPermissionCreate(svmName, shareName, userId, shareType);
        Acls acls = localUserInfo(shareName, shareType);
        int tries = 1;
        while(true){
            boolean flag = false;
            for(String s: acls.getUserIds()){
                // The match is exact and case-sensitive against each user_or_group value.
                if(s.equals(userId)){
                    flag = true;
                    break;
                }
            }

            if(flag){
                break;
            }else if(tries++ == 10){
                throw new IOException("No permission for " + userId + " on " + shareName + " after 10 tries");
            }else{
                userPermissionCreate(svmName, shareName, userId, shareType);
                // The pause after re-creating gives the storage time before the ACL is read again.
                Thread.sleep(500);
                acls = localUserInfo(shareName, shareType);
            }
        }
    }
}
