package emulation;

/**
 * Class containing an object associated with an EditBuffer element
 */
class EditBufferObject {

	public enum Type {
		KEY, MOUSE, SCROLL
	};

	private Object[] data = null;
	private Type type;

	public EditBufferObject(Type objType, Object[] objData) {
		type = objType;
		data = objData;
	}

	/**
	 * Return object data
	 * @return object
	 */
	public Object[] getData() {
		return data;
	}

	/**
	 * Return the object type
	 * @return type of the object
	 */
	public Type getType() {
		return type;
	}

	/**
	 * test for object equality
	 */
	public boolean equals(Object o) {
		// Anything other than an EditBufferObject throws here instead of returning false.
		EditBufferObject compareObject = (EditBufferObject) o;
		if (compareObject.getType() == getType() && compareObject.getData().length == getData().length) {
			for (int i = 0;i < compareObject.getData().length;i++) {
				// Elements are compared by value, so equal but distinct objects match.
				if (!getData()[i].equals(compareObject.getData()[i]))
					return false;
			}
			return true;
		} else
			return false;
	}

}
