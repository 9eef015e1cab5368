[playlist]
; Backend stand-in: the stream playlist the profile points at (StationProfileParser expands its File lines).
NumberOfEntries=1
File1=${stream_base}/stream.${param.fmt|mp3}
Title1=Stand-in FM (backend stand-in stream)
Length1=-1
Version=2
