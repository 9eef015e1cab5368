#!/usr/bin/env bash
# Backend stand-in: starts the local stand-in for the station's backend (java/BackendServer.java,
# serving data/ on http://127.0.0.1:8089). It first makes what the data names under /media/ and
# is missing from out/media (git-ignored): the stream audio (MP3 and ADTS AAC), the pre-roll,
# weather, breaking news, episode, song sample and alarm intro audio (sox + lame + ffmpeg), the
# video sample and the images listed in data/images.txt (ffmpeg). Requests marked "store" in
# data/routes.txt are saved in received/ (git-ignored).
#
#   stubs/backend/start.sh [start]   make missing media, compile, start in the background, wait
#                                    until it answers, print its pid and URL
#   stubs/backend/start.sh stop      stop the server this script started
#   stubs/backend/start.sh status    say whether it runs
#   stubs/backend/start.sh media     only make the missing media
# BACKEND_HOST (127.0.0.1), BACKEND_PORT (8089) and BACKEND_STREAM_PORT (the port + 1: the live
# streams) change the address. Log: out/server-PORT.log.
set -euo pipefail

DIR=$(cd "$(dirname "$0")" && pwd)
HOST=${BACKEND_HOST:-127.0.0.1}
PORT=${BACKEND_PORT:-8089}
STREAM_PORT=${BACKEND_STREAM_PORT:-$((PORT + 1))}
OUT=$DIR/out
MEDIA=$OUT/media
PIDFILE=$OUT/server-$PORT.pid
LOG=$OUT/server-$PORT.log
FONT=/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf

# sox synth chain playing the given notes, each $1 seconds long, as plucked strings.
notes() {
    local length=$1; shift
    local chain=() note
    for note in "$@"; do
        chain+=(synth "$length" pluck "$note" fade 0 "$length" 0.05 :)
    done
    unset 'chain[${#chain[@]}-1]'
    printf '%s\n' "${chain[@]}"
}

# wav NAME SOX-EFFECTS...: makes $MEDIA/tmp/NAME.wav (44.1 kHz stereo, 16 bit).
wav() {
    local name=$1; shift
    sox -q -n -r 44100 -c 2 -b 16 "$MEDIA/tmp/$name.wav" "$@"
}

# mp3 NAME SOX-EFFECTS...: makes $MEDIA/NAME.mp3 (128 kbps CBR) unless it is there.
mp3() {
    local name=$1; shift
    [ -s "$MEDIA/$name.mp3" ] && return
    wav "$name" "$@"
    # -t: no Xing/Info frame, so the file loops cleanly as a live stream.
    lame --quiet -t --cbr -b 128 "$MEDIA/tmp/$name.wav" "$MEDIA/$name.mp3"
}

make_media() {
    mkdir -p "$MEDIA/tmp"
    local melody=(C4 E4 G4 C5 G4 E4 C4 G3 A3 C4 E4 A4 E4 C4 A3 E3 F3 A3 C4 F4 C4 A3 F3 C3 G3 B3 D4 G4 D4 B3 G3 D3)
    # The stream: 32 notes of 0.5 s, looped by the server; the AAC one with its low notes raised.
    mapfile -t chain < <(notes 0.5 "${melody[@]}")
    mp3 stream "${chain[@]}"
    if [ ! -s "$MEDIA/stream.aac" ]; then
        mapfile -t chain < <(notes 0.5 "${melody[@]/%3/4}")
        wav stream_aac "${chain[@]}"
        ffmpeg -nostdin -v error -y -i "$MEDIA/tmp/stream_aac.wav" -c:a aac -b:a 96k -f adts "$MEDIA/stream.aac"
    fi
    mapfile -t chain < <(notes 0.4 C5 A4 F4 C4 F4 A4 C5 C5 A4 F4 C4 F4)
    mp3 sample "${chain[@]}"
    mp3 preroll synth 0.6 sine 660 fade 0 0.6 0.4 : synth 0.9 sine 523 fade 0 0.9 0.7
    mp3 weather_lead synth 2 sine 880-440 fade 0 2 0.3
    mp3 weather_forecast synth 4 sine 330 sine 495 tremolo 2 60 fade 0 4 0.5
    mp3 breaking synth 0.2 sine 1000 : synth 0.1 sine 0 : synth 0.2 sine 1000 : synth 0.1 sine 0 : synth 0.2 sine 1000 : synth 14.2 sine 700-500 fade 0 14.2 1
    mp3 episode1 synth 20 sine 220-330 tremolo 4 40 fade 1 20 2
    mp3 episode2 synth 20 sine 392-262 tremolo 6 30 fade 1 20 2
    mp3 alarm_intro synth 3 sine 400-1600 fade 0.2 3 0.5
    # The video sample: a test card with the song sample as its sound.
    [ -s "$MEDIA/video.mp4" ] || ffmpeg -nostdin -v error -y -f lavfi -i testsrc=duration=4.8:size=320x240:rate=15 \
        -i "$MEDIA/sample.mp3" -shortest -c:v mpeg4 -c:a aac "$MEDIA/video.mp4"
    rm -rf "$MEDIA/tmp"

    local file size color label font_size
    while read -r file size color label; do
        case "$file" in ''|'#'*) continue ;; esac
        [ -s "$MEDIA/$file" ] && continue
        local filter=null
        if [ "$label" != "." ] && [ -f "$FONT" ]; then
            local w=${size%x*} h=${size#*x}
            font_size=$(( h / 4 < w * 3 / (2 * ${#label}) ? h / 4 : w * 3 / (2 * ${#label}) ))
            filter="drawtext=fontfile=$FONT:text='$label':fontcolor=white:fontsize=$font_size:x=(w-text_w)/2:y=(h-text_h)/2"
        fi
        ffmpeg -nostdin -v error -y -f lavfi -i "color=c=$color:s=$size" -frames:v 1 -vf "$filter" "$MEDIA/$file"
    done < "$DIR/data/images.txt"
}

running() {
    [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null \
        && grep -q BackendServer "/proc/$(cat "$PIDFILE")/cmdline" 2>/dev/null
}

start() {
    make_media
    if running; then
        echo "backend stand-in already running: pid $(cat "$PIDFILE"), http://$HOST:$PORT/profile"
        return
    fi
    if curl -sf -o /dev/null "http://$HOST:$PORT/profile"; then
        echo "backend stand-in: another one already answers on http://$HOST:$PORT/profile; using it"
        return
    fi
    local classes=$OUT/classes
    if [ ! -f "$classes/BackendServer.class" ] || [ "$DIR/java/BackendServer.java" -nt "$classes/BackendServer.class" ]; then
        mkdir -p "$classes"
        javac --release 17 -d "$classes" "$DIR/java/BackendServer.java"
    fi
    mkdir -p "$DIR/received"
    # Its own session, so the end of the shell or job that ran this script does not take it along.
    setsid nohup java -cp "$classes" BackendServer --host "$HOST" --port "$PORT" --stream-port "$STREAM_PORT" --data "$DIR/data" \
        --media "$MEDIA" --received "$DIR/received" >> "$LOG" 2>&1 < /dev/null &
    echo $! > "$PIDFILE"
    local i
    for i in $(seq 1 100); do
        if curl -sf -o /dev/null "http://$HOST:$PORT/profile"; then
            echo "backend stand-in running: pid $(cat "$PIDFILE"), http://$HOST:$PORT/profile, streams http://$HOST:$STREAM_PORT/stream.mp3 and /stream.aac (log: $LOG)"
            return
        fi
        if ! kill -0 "$(cat "$PIDFILE")" 2>/dev/null; then
            break
        fi
        sleep 0.2
    done
    echo "backend stand-in did not start; see $LOG" >&2
    tail -n 20 "$LOG" >&2
    stop > /dev/null
    return 1
}

stop() {
    if running; then
        local pid
        pid=$(cat "$PIDFILE")
        kill "$pid"
        local i
        for i in $(seq 1 50); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.1
        done
        echo "backend stand-in stopped (pid $pid)"
    else
        echo "backend stand-in not running"
    fi
    rm -f "$PIDFILE"
}

case "${1:-start}" in
    start) start ;;
    stop) stop ;;
    status) if running; then echo "backend stand-in running: pid $(cat "$PIDFILE"), http://$HOST:$PORT/profile"; else echo "backend stand-in not running"; exit 1; fi ;;
    media) make_media ;;
    *) echo "usage: $0 [start|stop|status|media]" >&2; exit 2 ;;
esac
