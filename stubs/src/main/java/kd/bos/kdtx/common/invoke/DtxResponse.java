// Stand-in for the host platform: what an eventual-consistency service gives back to the framework.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
