/**
 * Growable array of non-null objects. add appends and doubles the backing array when it is full.
 * remove and indexOf match with equals, and removing shifts later items left. clear drops back to
 * a fresh ten-slot array.
 */
public final class ObjectList {
	private Object[] elements;
	public int		size;

	public ObjectList() {
		this(10);
	}

	private ObjectList(int capacity) {
		this(capacity, 0);
	}

	private ObjectList(int capacity, int size) {
		this.elements = new Object[capacity];
		this.size = size;
	}

	public final void add(Object o) {
		if (o == null) {
			return;
		}
		this.ensureCapacity(this.size + 1);
		this.elements[this.size++] = o;
	}

	private void ensureCapacity(int minCapacity) {
		int newLength;
		if (minCapacity > (newLength = this.elements.length)) {
			Object[] array = this.elements;
			// The array doubles, or grows to the requested size if that is larger: adding the 11th
			// item to a 10-slot array makes 20 slots, and only size items are copied.
			if ((newLength = newLength * 2) < minCapacity) {
				newLength = minCapacity;
			}
			this.elements = new Object[newLength];
			System.arraycopy(array, 0, this.elements, 0, this.size);
		}
	}

	public final void remove(Object o) {
		if (o == null) {
			return;
		}
		for (int i = 0; i < this.size; ++i) {
			// Only the first match is removed; a null argument is ignored.
			if (this.elements[i].equals(o)) {
				this.removeAt(i);
				return;
			}
		}
	}

	public final void removeAt(int index) {
		if (index >= 0 && index <= this.size) {
			System.arraycopy(this.elements, index + 1, this.elements, index,
					this.size - 1 - index);
			// Nulls the freed last slot so the list no longer holds a reference to it.
			this.elements[--this.size] = null;
			return;
		}
		throw new ArrayIndexOutOfBoundsException(index + " index <> " + this.size);
	}

	public final void clear() {
		for (int i = 0; i < this.elements.length; ++i) {
			this.elements[i] = null;
		}
		this.elements = new Object[10];
		this.size = 0;
	}

	public final Object get(int index) {
		if (index >= 0 && index <= this.size) {
			return this.elements[index];
		}
		return null;
	}

	public final int indexOf(Object o) {
		for (int i = 0; i < this.size; ++i) {
			if (this.elements[i].equals(o)) {
				return i;
			}
		}
		return -1;
	}

	public final void copyInto(Object[] array) {
		System.arraycopy(this.elements, 0, array, 0, this.size);
	}
}
