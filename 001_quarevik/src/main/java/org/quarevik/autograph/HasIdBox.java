/*
 * Wraps a value in a ValueDataBox tagged with an ID, and bases equality and hash code only on that
 * ID. Two boxes with the same ID are equal whatever values they hold, and update changes the value
 * without changing that identity. Reading, closing and the closed check delegate to the inner box.
 */
package org.quarevik.autograph;

import java.util.Objects;

import org.quarevik.core.databox.DataBox;
import org.quarevik.core.databox.best.ValueDataBox;
import org.quarevik.relatable.keys.ID;

public class HasIdBox<T> implements DataBox<T> 
{
	public final ID<?> id;
	
	private final ValueDataBox<T> box;
	
	public HasIdBox(ID<?> id, T value)
	{
		this.id = id;
		this.box = new ValueDataBox<>(value);
	}
	
	@Override
	public T get() 
	{
		return box.get();
	}

	public void update(T newValue) 
	{
		box.set(newValue);
	}

	@Override
	public void dirty() 
	{
		// do nothing
	}

	@Override
	public void close() 
	{
		box.close();
	}

	@Override
	public boolean isClosed() 
	{
		return box.isClosed();
	}

	@Override
	public int hashCode() 
	{
		int hash = 7;
		hash = 83 * hash + Objects.hashCode(this.id);
		return hash;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj) 
		{
			return true;
		}
		if (obj == null) 
		{
			return false;
		}
		if (getClass() != obj.getClass()) 
		{
			return false;
		}
		final HasIdBox<?> other = (HasIdBox<?>) obj;
		return Objects.equals(this.id, other.id);
	}
}
