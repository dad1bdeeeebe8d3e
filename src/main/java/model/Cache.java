/*
 * Serializable bean with one name and one value, each behind a plain getter and setter with no
 * checks, so either can be null.
 */
package model;

import common.BaseObject;

//Configuration cache table row (name / value)

public class Cache extends BaseObject
{
	private static final long serialVersionUID = 1L;

	private String name;

	private String value;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

}
