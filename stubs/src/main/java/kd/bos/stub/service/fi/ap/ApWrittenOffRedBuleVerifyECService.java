// Stand-in for the host platform: a small working replacement for the payables application's red-blue verify service
// (kdtx service "ApWrittenOffRedBuleVerifyECService") on finance payables (ap_finapbill).
package kd.bos.stub.service.fi.ap;

import kd.bos.stub.service.fi.RedBlueVerifyECService;

public class ApWrittenOffRedBuleVerifyECService extends RedBlueVerifyECService {
}
