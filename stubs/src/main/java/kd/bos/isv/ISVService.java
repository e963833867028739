// Stand-in for the host platform: the developer (ISV) identity of this installation, from the system property "isv.id".
package kd.bos.isv;

public class ISVService {

	public static ISVInfo getISVInfo() {
		return new ISVInfo(System.getProperty("isv.id", "kdtest"));
	}
}
