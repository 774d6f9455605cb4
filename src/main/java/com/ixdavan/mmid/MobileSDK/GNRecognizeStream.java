/*
 * Runs music recognition over a live PCM stream: between startSession and stopSession, writeBytes
 * appends audio to a circular buffer, optionally clearing it on detected transitions between
 * requests. idNow starts a request, after which each write lets executeOperation send a 3.5-second
 * one-block query and then a 6.5-second two-block query as the buffer fills. Both queries report
 * back through inner task objects into operationCompleteNotification, which picks the result to
 * keep, cancels the other query, clears the buffer, resets the request flags and timeout timer,
 * and hands the result to the client callback. The shared state is guarded by the instance lock.
 */
package com.ixdavan.mmid.MobileSDK;

import android.os.SystemClock;

import java.util.Timer;
import java.util.TimerTask;

public class GNRecognizeStream {
	
	//fields:
	
	
	GNConfig config;
	/**
	 * Delay in milliseconds before OpTimerOutTask ends a request started by idNow.
	 */
	int operationTimeOutInterval = 300000 ; //5 minutes
	/**
	 * isRequesting is true from the first executeOperation of an idNow until
	 * operationCompleteNotification resets it; the two waiting flags mark which of the one-block
	 * and two-block queries may still be sent for that request.
	 */
	boolean isSessionStarted, isRequesting, isWaitingForSecondQuery,
		isWaitingForFirstQuery ;
	GNSearchResultReady gnSearchResultReady ;
	
	/**
	 * Seconds of audio in the one-block and two-block queries; each is also subtracted from the
	 * current time to date that query's first sample.
	 */
	float firstFPSeconds = 3.5f ;
	float twoFPSeconds = 6.5f ;
	int oneFPBufferLength, fullBufferLength;
	final float clearBufferIntervalDefault_seconds = 3.0f ;
	GNAudioConfig audioConfig ;
	/**
	 * The query outstanding for each block size, or null; set when a query is sent and nulled when
	 * it completes, is cancelled or the session stops.
	 */
	RecognizePCMOneFPTask pcmOneFPTask ;
	RecognizePCMTwoFPTask pcmTwoFPTask ;
	boolean isFingerprintingStatusDisplayed ;
	boolean isRecognizingStatusDisplayed ;
	CircularBuffer circularBuffer ;
	GNTransitionDetector transitionDetector ;
	/**
	 * Seconds since boot of the last transition that cleared the buffer; startSession sets it to
	 * the session start, so transitions within the first transitioninterval seconds are ignored.
	 */
	int lastTransitionDetected ;
	Timer operationTimer ;
	FpxCallBackWrapper fpxCallBackWrapper ;
	
	public GNRecognizeStream(GNConfig config)
	{
		isFingerprintingStatusDisplayed = false ;
		isRecognizingStatusDisplayed = false ;
		circularBuffer = null ;
		if(config == null)
		{
			GNAssert.Assert(false, "GNConfig is null");
			
		}
		this.config = config ;
	}
	
	public GNAudioConfig getGNAudioConfig()
	{
		return audioConfig ;
	}
	
	/**
	 * Silently ignores a null callback or audio config, and any call while a session is already
	 * running, leaving the earlier session's settings in place.
	 */
	public void startSession(GNSearchResultReady gnSearchResultReady,GNAudioConfig audioConfig)
	{
		if(audioConfig == null)
		{
			return;
		}
		if(gnSearchResultReady == null)
		{
			return;
		}
		synchronized (this) 
		{
			if(isSessionStarted)
			{
				return ;
			}
			
			isSessionStarted = true ;
			isWaitingForSecondQuery = false ;
			isWaitingForFirstQuery = false ;
			isRequesting = false ;
			this.gnSearchResultReady = gnSearchResultReady ;
			
			this.audioConfig = audioConfig ;
			// Byte counts for each query. Example at 2 bytes per sample, 2 channels and 44100 Hz:
			// 6.5 * 2 * 2 * 44100 = 1146600 bytes for two blocks, and 3.5 * 2 * 2 * 44100 = 617400
			// bytes for one block. The cast truncates.
			this.fullBufferLength = (int)( this.twoFPSeconds* this.audioConfig.getBytesPerSample() * this.audioConfig.getNumChannels() * this.audioConfig.getSampleRate() ); 
			this.oneFPBufferLength = (int)( this.firstFPSeconds* this.audioConfig.getBytesPerSample() * this.audioConfig.getNumChannels() * this.audioConfig.getSampleRate() );
			float clearbufferInterval = 0 ;
			try
			{
				clearbufferInterval = Float.parseFloat(this.config.getProperty("clearbufferinterval"));
				// A value below one second, such as 0.5, is treated like unparsable text: the
				// default 3.0 is used and also written back to the config, so later reads see the
				// replacement.
				if(clearbufferInterval < 1)
				{
					throw new NumberFormatException();
				}
			}
			catch(NumberFormatException e)
			{
				this.config.appendToDebugLog("invalid value for config property 'clearbufferinterval': "+this.config.getProperty("clearbufferinterval")
						+ ".Defaulting to 3 second value");
				this.config.setProperty("clearbufferinterval", Float.toString(clearBufferIntervalDefault_seconds) );
				clearbufferInterval = clearBufferIntervalDefault_seconds ;
			}
			
			//create the circular buffer
			circularBuffer = new CircularBuffer(oneFPBufferLength, fullBufferLength, clearbufferInterval) ;
			
			transitionDetector = new GNTransitionDetector(audioConfig);
			lastTransitionDetected = (int) (SystemClock.elapsedRealtime()/1000) ;
			fpxCallBackWrapper = new FpxCallBackWrapper(this.gnSearchResultReady, this.config) ;
			
		}
		
	}
	
	/**
	 * Cancels pending queries and both timers under the lock and drops the client callback; any
	 * task callback that arrives later is dropped by the isSessionStarted checks.
	 */
	public void stopSession()
	{
		synchronized (this) 
		{
			if(!isSessionStarted)
			{
				return ;
			}
			
			this.isWaitingForSecondQuery = false ;
			this.isWaitingForFirstQuery = false ;
			isRequesting = false ;
			isSessionStarted = false ;
			this.gnSearchResultReady = null ;
			this.audioConfig = null ;
			circularBuffer.clearBuffer() ;
			circularBuffer.clearBufferTimerCancel() ;
			circularBuffer = null ;
			if(pcmOneFPTask != null)
			{
				GNOperations.cancel(pcmOneFPTask) ;
				pcmOneFPTask = null ;
			}
			if(pcmTwoFPTask != null)
			{
				GNOperations.cancel(pcmTwoFPTask) ;
				pcmTwoFPTask = null ;
			}
			
			transitionDetector.release();
			fpxCallBackWrapper = null ;
			if(operationTimer != null)
			{
				operationTimer.cancel() ;
				operationTimer = null ;
			}
		}
	}
	/**
	 * Passes a null result with the stream as state: both queries are cancelled and the whole
	 * buffer cleared, but nothing is delivered to the client. Outside an active request it has no
	 * effect.
	 */
	public void cancelIdNow()
    {
        operationCompleteNotification(null, this) ;
    }
	
	public void writeBytes(final byte [] pcm16LEData)
	{
		if(pcm16LEData.length <= 0)
		{
			return;
		}
		synchronized (this)
		{
			if(isSessionStarted == false)
			{
				//return quiet
				return ;
			}
			// Exceptions from buffering, transition detection or starting a query, including an
			// unparsable transitioninterval, are reported as an ERROR status instead of being
			// thrown to the caller.
			try
			{
				this.circularBuffer.write(pcm16LEData);
				
				if(config.getBooleanProperty("usetransition"))
				{
					// Transitions are only acted on between requests, so audio gathered for a
					// running query is not cleared.
					if(!isRequesting)
					{
						if( transitionDetector.detectTransition(pcm16LEData))
						{
							int currentTime = (int) (SystemClock.elapsedRealtime()/1000) ;
							// Example with transitioninterval 10: last clear at 100 s and now 111
							// s gives 11 > 10 and clears; at 110 s the transition is ignored.
							if((currentTime - this.lastTransitionDetected) > Integer.parseInt(config.getProperty("transitioninterval")))
							{
								lastTransitionDetected = currentTime ;
								this.circularBuffer.clearBufferAndResetTimer();
							}
						}
					}
				}
				
				
				
				// While a request runs, each write lets executeOperation check whether the buffer
				// has grown enough for the next query.
				if(isRequesting)
				{
					executeOperation() ;
				}
			}
			catch(Exception e)
			{
				//call error status
				fpxCallBackWrapper.fpxStatusUpdate(GNStatusEnum.ERROR, e.getMessage(),0) ;
			}
		}
	}
	
	/**
	 * Ignored without a session or while a request is running. Replaces any earlier timeout timer,
	 * then calls executeOperation at once so audio already buffered can be queried without waiting
	 * for the next writeBytes.
	 */
	public synchronized void idNow()
	{
		if(!isSessionStarted)
		{
			return ;
		}
		if(isRequesting)
		{
			return ;
		}
		
		circularBuffer.clearBufferTimerCancel();
		if(operationTimer != null)
		{
			operationTimer.purge() ;
			operationTimer.cancel() ;
			operationTimer = null ;
		}
		operationTimer = new Timer() ;
		operationTimer.schedule(new OpTimerOutTask(), operationTimeOutInterval) ;
		executeOperation() ;
	}
	
	private class OpTimerOutTask extends TimerTask
	{

		@Override
		public void run() {
			GNSearchResult gnResult = new GNSearchResult(config) ;
			gnResult.setErrCode(GNResult.WSFailure) ;
			gnResult.setErrMessage("Operation Timeout") ;
			// Passed as the stream itself, so both pending queries are cancelled as in cancelIdNow,
			// then the reset runs and the timeout result is delivered.
			operationCompleteNotification(gnResult,GNRecognizeStream.this) ;
		}
		
	}
	/**
	 * Asserts that no one-block query is still outstanding; completion, cancelling and stopSession
	 * each null the field.
	 */
	private void recognizeFromPCMWithOneFPBlock(byte[] pcmOneFPDataBlock, long recordingTimeMS)
	{
		if(pcmOneFPTask != null)
		{
			GNAssert.Assert(false, "recognizeFromPCMWithOneFPBlock calling and it's not null");
		}
		pcmOneFPTask = new RecognizePCMOneFPTask() ;
		pcmOneFPTask.recognizePCMStream(pcmOneFPDataBlock,recordingTimeMS) ;
		
	}
	private void recognizeFromPCMWithTwoFPBlock(byte [] pcm16LEData, long recordingTimeMS)
	{
		if(pcmTwoFPTask != null)
		{
			GNAssert.Assert(false, "recognizeFromPCMWithTwoFPBlock calling and it's not null");
		}
		pcmTwoFPTask = new RecognizePCMTwoFPTask() ;
		pcmTwoFPTask.recognizePCMStream(pcm16LEData,recordingTimeMS) ;
		
	}
	/**
	 * Callback target for the one-block query; its type tells operationCompleteNotification which
	 * query finished.
	 */
	private class RecognizePCMOneFPTask implements GNSearchResultReady, GNOperationStatusChanged
	{

		private void recognizePCMStream(byte[] pcmOneFPDataBlock,long recordingTimeMS)
		{
			
			// The start time is the current elapsedRealtime minus the block length and the copy
			// time, e.g. 100000 - 3500 - 5 = 96495 ms.
			GNSampleBuffer gnSampleBuffer = new GNSampleBuffer(pcmOneFPDataBlock,audioConfig.getNumChannels(),audioConfig.getSampleRate(),SystemClock.elapsedRealtime() - (long)(firstFPSeconds*1000) - recordingTimeMS) ;
			
			// Set on the shared config just before the query; the two-block task sets it to 2 the
			// same way.
			config.setProperty("content.musicid.querypreference.minfingerprintblockrequired", "1") ;
			GNOperations.recognizeMIDStreamFromPcm(this, config, gnSampleBuffer);
		}
		@Override
		public void GNResultReady(GNSearchResult result) 
		{
			operationCompleteNotification(result,this);
		}

		@Override
		public void GNStatusChanged(GNStatus status) {
			// FINGERPRINTING and RECOGNIZING are forwarded once per request across both tasks. The
			// flags are reset in operationCompleteNotification. A status after stopSession is dropped.
			if(isSessionStarted == false)
			{
				return;
			}
			if(status.getStatus() == GNStatusEnum.FINGERPRINTING)
			{
				if(isFingerprintingStatusDisplayed)
				{
					return ;
				}
				else
				{
					isFingerprintingStatusDisplayed = true ;
				}
			}
			else if(status.getStatus() == GNStatusEnum.RECOGNIZING)
			{
				if(isRecognizingStatusDisplayed)
				{
					return ;
				}
				else
				{
					isRecognizingStatusDisplayed = true ;
				}
			}
			fpxCallBackWrapper.fpxStatusUpdate(status.getStatus(), status.getMessage(),0);
			
		}

		
	}
	/**
	 * Same as the one-block task but for the 6.5-second query; its result ends the request
	 * whatever it contains.
	 */
	private class RecognizePCMTwoFPTask implements GNSearchResultReady, GNOperationStatusChanged
	{

		public void recognizePCMStream(byte[] pcmTwoFPDataBlock, long recordingTimeMS)
		{
			GNSampleBuffer gnSampleBuffer = new GNSampleBuffer(pcmTwoFPDataBlock,audioConfig.getNumChannels(),audioConfig.getSampleRate(),SystemClock.elapsedRealtime() - (long)(twoFPSeconds*1000) - recordingTimeMS) ;
		
			config.setProperty("content.musicid.querypreference.minfingerprintblockrequired", "2") ;
			GNOperations.recognizeMIDStreamFromPcm(this, config, gnSampleBuffer);
		}
		
		@Override
		public void GNResultReady(GNSearchResult result) 
		{
			operationCompleteNotification(result,this);
		}

		@Override
		public void GNStatusChanged(GNStatus status) 
		{
			
			if(isSessionStarted == false)
			{
				return;
			}
			if(status.getStatus() == GNStatusEnum.FINGERPRINTING)
			{
				if(isFingerprintingStatusDisplayed)
				{
					return ;
				}
				else
				{
					isFingerprintingStatusDisplayed = true ;
				}
			}
			else if(status.getStatus() == GNStatusEnum.RECOGNIZING)
			{
				if(isRecognizingStatusDisplayed)
				{
					return ;
				}
				else
				{
					isRecognizingStatusDisplayed = true ;
				}
			}
			
			fpxCallBackWrapper.fpxStatusUpdate(status.getStatus(), status.getMessage(),0);
		}
	}
	
	/**
	 * Called from both task callbacks, the timeout task and cancelIdNow; being synchronized, it
	 * serializes with writeBytes, idNow and stopSession.
	 */
	private synchronized void operationCompleteNotification(GNSearchResult result, Object state)
	{
		if(isSessionStarted == false)
		{
			return;
		}
		// A callback arriving after the request has ended, such as from an already cancelled task,
		// is dropped.
		if(!(isRequesting))
		{
			return;
		}
		// Only the stream itself may pass a null result, which also means result is non-null in
		// the task branches below.
		if(result == null && state != this)
		{
			return ;
		}
		// The two-block result is final for the request, so a one-block query still outstanding is
		// cancelled.
		if(state instanceof RecognizePCMTwoFPTask)
		{
			if(pcmTwoFPTask == null)
			{
				GNAssert.Assert(false, "RecognizePCMTwoFPTaks Class should never be null here.");
				return ;
			}
			pcmTwoFPTask = null ;
			if(pcmOneFPTask != null)
			{
				GNOperations.cancel(pcmOneFPTask) ;
				pcmOneFPTask = null ;
				
			}
			
		}
		else if(state instanceof RecognizePCMOneFPTask)
		{
			if(pcmOneFPTask == null)
			{
				GNAssert.Assert(false, "RecognizePCMOneFPTaks Class should never be null here.");
				return ;
			}
			pcmOneFPTask = null ;
			// A one-block no-match or failure returns before the reset and is not delivered:
			// isRequesting stays true, so later writes send the two-block query once the buffer
			// reaches fullBufferLength.
			if(result.isAnySearchNoMatchStatus())
			{
				return;
			}
			if( result.isFailure() )
			{
				//leave and wait for the 2-block result
				return ;
			}
			// A one-block result with responses ends the request early; one with no responses and
			// no failure also falls through and is delivered.
			if(result.getResponses().length > 0)
			{
				//we have a hit. No need to process the 2-block fingerprint
				circularBuffer.clearBufferAndResetTimer() ;
				if(pcmTwoFPTask != null)
				{
					GNOperations.cancel(pcmTwoFPTask) ;
					pcmTwoFPTask = null ;
				}
			}
		}
		else if(state == this)
		{
			if(pcmOneFPTask != null)
			{
				GNOperations.cancel(pcmOneFPTask) ;
				pcmOneFPTask = null ;
			}
			if(pcmTwoFPTask != null)
			{
				GNOperations.cancel(pcmTwoFPTask) ;
				pcmTwoFPTask = null ;
			}
		}
		// Only two-block and timeout failures or no-matches get here, since one-block ones
		// returned above; they use clearFirstFpBlockBufferAndResetTimer, while hits and cancels
		// clear the whole buffer.
		if( result != null && (result.isFailure() || result.isAnySearchNoMatchStatus()))
		{
			circularBuffer.clearFirstFpBlockBufferAndResetTimer() ;
		}
		else
		{
			circularBuffer.clearBufferAndResetTimer() ;
		}
		// Resetting these lets the next idNow start a fresh request and report LISTENING and the
		// status updates again.
		isWaitingForSecondQuery = false ;
		isWaitingForFirstQuery = false ;
		isRequesting = false ;
		isFingerprintingStatusDisplayed = false ;
		isRecognizingStatusDisplayed = false ;
		if(operationTimer != null)
		{
			operationTimer.purge();
			operationTimer.cancel() ;
			operationTimer = null ;	
		}
		// The client callback runs while this lock is held; a null result from cancelIdNow is
		// never delivered.
		if(result != null && gnSearchResultReady != null)
		{
			gnSearchResultReady.GNResultReady(result);
		}
		
	}
	
	private synchronized void executeOperation()
	{
		// Only the first call of a request arms both queries and reports LISTENING; later calls
		// just recheck the buffer size.
		if(!isRequesting)
		{
			isRequesting = true ;
			isWaitingForSecondQuery = true ;
			isWaitingForFirstQuery = true ;
			fpxCallBackWrapper.fpxStatusUpdate(GNStatusEnum.LISTENING,"Listening",0);
		}
		int currentBufferSize = this.circularBuffer.size ;
		// The two-block check comes first: if idNow finds 1200000 bytes buffered at 44100 Hz
		// stereo, that is at least 1146600, so only the two-block query is sent and the one-block
		// one is skipped.
		if( currentBufferSize >= fullBufferLength && isWaitingForSecondQuery)
		{
			isWaitingForSecondQuery = false ;
			isWaitingForFirstQuery = false ;
			// The elapsed copy time is passed as recordingTimeMS and subtracted when dating the
			// samples.
			long beforeCopyTime = SystemClock.elapsedRealtime() ;
			recognizeFromPCMWithTwoFPBlock(circularBuffer.getTwoFpBlocks(),SystemClock.elapsedRealtime() - beforeCopyTime);
		}
		else if(currentBufferSize >= oneFPBufferLength &&  isWaitingForFirstQuery)
		{
			// After the one-block query, isWaitingForSecondQuery stays true so a later call sends
			// the two-block query once enough audio is buffered.
			isWaitingForSecondQuery = true ;
			isWaitingForFirstQuery = false ;
			long beforeCopyTime = SystemClock.elapsedRealtime() ;
			recognizeFromPCMWithOneFPBlock(circularBuffer.getFirstFpBlock(),SystemClock.elapsedRealtime() - beforeCopyTime);
			
		}
	}
	
}
