// Stand-in for the host platform: a service that names the key of each call, so that a call already done is not
// run again.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {
	IdempotentProperties getIdempotentProperties(Object param, Object context);
}
