package common;

import java.io.Serializable;

/**
 * Superclass of the model objects, which are kept and passed on in serialized form.
 */
public class BaseObject implements Serializable {
	private static final long serialVersionUID = 1L;
}
