package com.allatra.qasar;

/**
 * Keeps only the 1 ms frames where most samples differ noticeably from the level of the opening
 * 200 ms.
 */
public class SilenceRemover {
    private short[] originalSignal;

    private short[] silenceRemovedSignal;
    private int samplingRate;
    private int samplePerFrame;
    private int firstSamples;
    public SilenceRemover(short[] originalSignal, int samplingRate){
        this.originalSignal = originalSignal;

        this.samplingRate = samplingRate;
        // One frame is one millisecond, so 8000 Hz gives 8 samples per frame and 1600 opening
        // samples. The signal must be at least 200 ms long, and the rate must be at least 1000.
        this.samplePerFrame = this.samplingRate/1000;
        this.firstSamples = this.samplePerFrame*200;
    }
    
    public short[] getCleanAudio() {
    	
    	short[] values = new short[originalSignal.length];
    	
    	// Find the first 200ms average
    	float sum = 0;
    	for (int i=0; i<firstSamples; i++) {
    		sum += originalSignal[i];
    	}
    	
    	double avg = sum/firstSamples;
    	
    	// Find the first 200ms sd
    	float sd_sum = 0;
    	for (int i=0; i<firstSamples; i++) {
    		sd_sum += Math.pow(originalSignal[i]-avg, 2.0f);
    	}
    	
    	sd_sum = sd_sum / firstSamples;
    	double sd1 = Math.sqrt(sd_sum);
    	System.out.println("sd1 = " + sd1);
    	// Label samples as silence or speech
    	for (int i=0; i<originalSignal.length; i++) {
    		// A sample counts as speech when its distance from the opening mean is more than 0.1
    		// of the opening standard deviation.
    		if (Math.abs(originalSignal[i] - avg)/sd1 > 0.1 ) {
    			values[i] = 1;	// user speak
    		} else { 
    			values[i] = 0;	// silence
    		}
    	}
    	
    	// Slide a 1ms frame, if there are more speaking samples it is user speak, otherwise it is silence
    	int[] frameLabel = new int[originalSignal.length/samplePerFrame];	// array to store the label for each frame  (1: speak, 0: silence)
    	// Drops any trailing partial frame. For example, 1605 samples at 8 per frame become 1600.
    	int total = originalSignal.length - originalSignal.length%samplePerFrame;
    	int numUserSpeakFrame=0;
    	int numFrame = 0;
    	for (int i=0; i<total; i=i+samplePerFrame) {
    		int numSpeak = 0;
    		int numSilence = 0;
    		for (int j=i; j<i+samplePerFrame; j++) {
    			if (values[j] == 1) {
    				numSpeak++;
    			} else {
    				numSilence++;
    			}
    		}
    		
    		// A tie between speech and silence samples counts as silence.
    		if (numSpeak > numSilence) {
    			numUserSpeakFrame++;	// Count number of user speak frames
    			frameLabel[numFrame++] = 1;
    		} else {
    			frameLabel[numFrame++] = 0;
    		}
    	}
    	
    	
    	// Collect all frames that is user speak only
    	short[] finalValues =  new short[numUserSpeakFrame*samplePerFrame];
    	int count=0;
    	for (int i=0; i<numFrame; i++) {
    		if (frameLabel[i] == 1) {
    			for (int j=i*samplePerFrame; j<i*samplePerFrame+samplePerFrame; j++) {
    				finalValues[count] = originalSignal[j];
    				count++;
    			}
    		}
    	}
    	
    	silenceRemovedSignal = finalValues;
    	return silenceRemovedSignal;
    }
}
