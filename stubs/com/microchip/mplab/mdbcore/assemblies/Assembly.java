// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.assemblies;

import java.util.Hashtable;

/**
 * The parts of one debug session: named property tables, and the objects the host registered by
 * their class.
 */
public class Assembly
{
	private final Hashtable<String,Hashtable> properties=new Hashtable<String,Hashtable>();
	private final Hashtable<Class,Object> objects=new Hashtable<Class,Object>();

	public Hashtable GetProperties(String name)
	{
		return properties.computeIfAbsent(name,n->new Hashtable());
	}
	public Object lookup(Class type)
	{
		return objects.get(type);
	}
	public void register(Class type,Object object)
	{
		objects.put(type,object);
	}
}
