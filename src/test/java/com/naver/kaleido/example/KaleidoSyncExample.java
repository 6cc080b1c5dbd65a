package com.naver.kaleido.example;

import com.naver.kaleido.Authentication;
import com.naver.kaleido.JavaSyncAgents;
import com.naver.kaleido.KaleidoAcl;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoContextJava;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.KaleidoManager;
import com.naver.kaleido.PublicPermission;
import com.naver.kaleido.UserType;

/**
 * Two clients of one workspace share a counter through the sync server that kaleido_conf points
 * at (LocalSyncServer). Each run starts with new local clients; the counter lives on the server,
 * so it keeps counting while the server runs.
 */
public class KaleidoSyncExample {
    public static void main(String[] args) throws Exception {
        String workspace = args.length > 0 ? args[0] : "target/kaleido-sync-example";
        KaleidoManager.init(new KaleidoContextJava(KaleidoSyncExample.class));
        KaleidoManager.deleteLocalWorkspace(workspace);

        KaleidoClient a = KaleidoManager.getClient(
                new Authentication(UserType.NORMAL, "example-service", "user-a", "token-a"), workspace, "client-a");
        KaleidoClient b = KaleidoManager.getClient(
                new Authentication(UserType.NORMAL, "example-service", "user-b", "token-b"), workspace, "client-b");
        System.out.println("a " + a.connect(JavaSyncAgents.createManual()).get());
        System.out.println("b " + b.connect(JavaSyncAgents.createManual()).get());

        // Other users may change what a creates.
        a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE));
        KaleidoIntCnt visitsOfA = KaleidoIntCnt.attachOrCreate(a, "visits", null);
        a.sync().get();
        visitsOfA.inc();
        a.sync().get();
        System.out.println("a: visits = " + visitsOfA.get());

        KaleidoIntCnt visitsOfB = KaleidoIntCnt.attach(b, "visits", null);
        b.sync().get();
        System.out.println("b: visits = " + visitsOfB.get());
        visitsOfB.inc();
        b.sync().get();

        // A sync pulls the others' changes of what it pushes.
        visitsOfA.inc();
        a.sync().get();
        System.out.println("a: visits = " + visitsOfA.get());

        KaleidoManager.unloadClient(a).get();
        KaleidoManager.unloadClient(b).get();
    }
}
