package com.miberix;

class DevNativeActivity$MyTask implements Runnable {
  int ticks;
  boolean finishing;
  int level;
  int progress;
  int step;
  boolean stopped;
  final DevNativeActivity activity;

  DevNativeActivity$MyTask(DevNativeActivity activity) {
    this.activity = activity;
    this.ticks = 0;
    this.finishing = false;
    this.level = 3;
    this.progress = 0;
    this.step = 0;
    this.stopped = false;
  }

  void reset(int level) {
    this.ticks = 0;
    this.level = level;
    this.finishing = false;
    this.progress = 0;
  }

  void finish() {
    this.finishing = true;
    if (this.progress < 98) {
      // Spreads the remaining distance over about five ticks: from 40, step is 12 and reaches 100
      // after five runs.
      this.step = (100 - this.progress) / 5;
      // From 96 or 97 the division gives 0, which would never reach completion.
      if (this.step == 0) {
        this.step = 1;
      }
    }
  }

  void stop() {
    this.stopped = true;
  }

  @Override
  public void run() {
    if (!this.finishing) {
      ++this.ticks;
      // At one tick per 50 ms, 600 ticks forces finishing after about 30 seconds.
      if (this.ticks == 600) {
        this.finish();
      } else if (this.progress < 98 && this.ticks < this.level * 20 - 1) {
        // Parabolic progress curve that peaks near 100 at ticks == level * 20
        float quadratic = 1f / (this.level * 2 * this.level * 2);
        float linear = 10f / this.level;
        this.progress = (int) (quadratic * (-this.ticks * this.ticks) + linear * this.ticks);
        this.activity.s.obtainMessage(0, Integer.valueOf(this.progress)).sendToTarget();
      }
    } else {
      this.progress += this.step;
      if (this.progress >= 98) {
        this.progress = 100;
        this.activity.s.obtainMessage(1).sendToTarget();
        // Returning here skips reposting, so message 1 is sent once.
        return;
      }

      this.activity.s.obtainMessage(0, Integer.valueOf(this.progress)).sendToTarget();
    }

    if (!this.stopped) {
      this.activity.s.postDelayed(this, 50L);
    }
  }
}
