// Stand-in for the MPLAB debugger API, which the debugger that loads this plug-in hands in.
package com.microchip.mplab.mdbcore.ControlPointMediator;

import com.microchip.mplab.mdbcore.ControlPointMediator.ControlPointStoreObserver.ControlPointStoreEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The debugger's control points. Each observer is told of every one added or removed.
 */
public class ControlPointStore
{
	private final List<ControlPoint> controlPoints=new ArrayList<ControlPoint>();
	private final List<ControlPointStoreObserver> observers=new ArrayList<ControlPointStoreObserver>();

	public Iterator<ControlPoint> iterator()
	{
		return controlPoints.iterator();
	}
	public void addObserver(ControlPointStoreObserver observer)
	{
		observers.add(observer);
	}
	public void add(ControlPoint controlPoint)
	{
		controlPoints.add(controlPoint);
		notifyObservers(ControlPointStoreEvent.ADDED);
	}
	public void remove(ControlPoint controlPoint)
	{
		controlPoints.remove(controlPoint);
		notifyObservers(ControlPointStoreEvent.REMOVED);
	}
	private void notifyObservers(ControlPointStoreEvent event)
	{
		for (ControlPointStoreObserver observer : observers)
			observer.update(this,event);
	}
}
