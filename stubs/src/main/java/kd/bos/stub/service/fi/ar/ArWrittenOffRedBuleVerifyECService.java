// Stand-in for the host platform: a small working replacement for the receivables application's red-blue verify
// service (kdtx service "ArWrittenOffRedBuleVerifyECService") on revenue confirmations (ar_revcfmbill).
package kd.bos.stub.service.fi.ar;

import kd.bos.stub.service.fi.RedBlueVerifyECService;

public class ArWrittenOffRedBuleVerifyECService extends RedBlueVerifyECService {
}
