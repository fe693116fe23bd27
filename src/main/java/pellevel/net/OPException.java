/*
 * Checked exception that carries only a message; field access in this package throws it, for
 * example for an unknown or a dynamic field.
 */
package pellevel.net;

/**
 * 操作协议异常：字段或字段类型无效时抛出.
 */
public class OPException extends Exception {

	public OPException(String message) {
		super(message);
	}
}
