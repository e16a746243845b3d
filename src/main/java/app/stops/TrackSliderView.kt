package app.stops

import android.content.Context
import android.widget.SeekBar

/** The slider of the trim screen (TrimTrackActivity), along the track. */
class TrackSliderView(ctx: Context) : SeekBar(ctx)
