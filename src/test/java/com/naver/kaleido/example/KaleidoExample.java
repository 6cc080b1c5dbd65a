package com.naver.kaleido.example;

import com.naver.kaleido.Authentication;
import com.naver.kaleido.KaleidoClient;
import com.naver.kaleido.KaleidoContextJava;
import com.naver.kaleido.KaleidoIntCnt;
import com.naver.kaleido.KaleidoLinkedList;
import com.naver.kaleido.KaleidoManager;
import com.naver.kaleido.UserType;

import java.util.Arrays;

/**
 * The library on plain Java: a client of a local workspace with a counter and a list, read back
 * after the client is unloaded and loaded again. Each run counts one more visit. The workspace
 * key, "kaleido-example" unless given, names the database "<key>.db" in the working directory.
 */
public class KaleidoExample {
    public static void main(String[] args) throws Exception {
        String workspace = args.length > 0 ? args[0] : "kaleido-example";
        KaleidoManager.init(new KaleidoContextJava(KaleidoExample.class));
        Authentication auth = new Authentication(UserType.NORMAL, "example-service", "user-1", null);

        KaleidoClient client = KaleidoManager.getClient(auth, workspace, "client-1");
        KaleidoIntCnt visits = client.getDataType("visits");
        if (visits == null) {
            visits = KaleidoIntCnt.create(client, "visits", null);
        }
        KaleidoLinkedList<String> runs = client.getDataType("runs");
        if (runs == null) {
            runs = KaleidoLinkedList.create(client, "runs", null, String.class);
        }
        runs.add("run " + visits.inc());
        KaleidoManager.unloadClient(client).get();

        client = KaleidoManager.getClient(auth, workspace, "client-1");
        visits = client.getDataType("visits");
        runs = client.getDataType("runs");
        System.out.println("visits = " + visits.get());
        System.out.println("runs = " + Arrays.toString(runs.getAsNativeObject()));
    }
}
