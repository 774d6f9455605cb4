/*
 * Limits concurrent operations to MAX_OPERATIONS. enque starts an operation at once when a slot is
 * free and otherwise parks it in waiting. Each removal of an executing operation starts the oldest
 * waiting one, and both login callbacks drain waiting into the free slots.
 */
package com.ixdavan.mmid.MobileSDK;

import java.util.ArrayList;

class GNOperationQueue
{
	ArrayList<GNOperation> waiting;
	ArrayList<GNOperation> executing;

	static final int MAX_OPERATIONS = 3;
	GNConfig config;

	GNOperationQueue( GNConfig config )
	{
		this.config = config;
		waiting = new ArrayList<GNOperation>();
		executing = new ArrayList<GNOperation>();
	}

	void enque( GNOperation operation )
	{
		// Operations also wait while a register result is pending, whatever the executing count.
		if ( ( executing.size() >= MAX_OPERATIONS ) || config.isRegisterResultPending() )
		{
			waiting.add( operation );
		}
		else
		{
			executing.add( operation );
			operation.executeOperation();
		}
	}

	void removeFromQueue( GNOperation operation )
	{
		boolean removed = executing.remove( operation );
		if ( removed )
		{
			if ( waiting.size() > 0 )
			{
				GNOperation startOperation = waiting.remove( 0 );
				executing.add( startOperation );
				startOperation.executeOperation();
			}
		}
		else
		{
			removed = waiting.remove( operation );
			// Removing an operation held in neither list fails this assertion.
			GNAssert.Assert( removed, "failed to remove operation from waiting queue" );
		}
	}

	void webservicesLoginFailed( GNResult result )
	{
		webservicesLoginWorked();
	}

	void webservicesLoginWorked()
	{
		while ( ( executing.size() < MAX_OPERATIONS ) && ( waiting.size() != 0 ) )
		{
			GNOperation startOperation = waiting.remove( 0 );
			executing.add( startOperation );
			startOperation.executeOperation();
		}
	}
}
