/*
 * Manual-sync agent: going online or setting authentication sends a ClientActivate built from the
 * client's number, cuid, sync type and owner, and going offline sends a ClientInactivate. Each
 * request is posted on FixedExecutorService, and its future replaces requestSendFuture, which
 * closeConnections may cancel.
 */
package com.naver.kaleido;

import java.util.concurrent.Callable;

import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientInactivate;
import com.naver.kaleido.PrivProtocol.Request;

class SyncAgentManual extends SyncAgent {
  SyncAgentManual(PrivSyncType.SyncType type) {
    super(type);
  }
  SyncAgentManual() {
    super(PrivSyncType.SyncType.MANUAL);
  }

  @Override
  void initSubClass() { }

  @Override
  void setAuthentication(PrivAuthentication authentication) {
    this.authentication = authentication;
    activatePush();
  }

  @Override
  void activatePush() {
    push(new ClientActivate(this.cid.getNum(),
        this.cid.getCuid(), this.getType(), cid.getOwner()), this.authentication);
  }

  @Override
  void inactivatePush() {
    // Without a cid no request is sent, e.g. before setOnline has set it.
    if (this.cid != null) {
      push(new ClientInactivate(this.cid.getNum()), this.authentication);
    }
  }

  private void push(final Request req, final PrivAuthentication authentication) {
    requestSendFuture = FixedExecutorService.submit(new Callable<RequestSendResult>() {
      @Override
      public RequestSendResult call() throws Exception {
        return RestfulHttpRequest.post(req, authentication, Config.Kaleido.getTimeout());
      }
    });
  }
}
