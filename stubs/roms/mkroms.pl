#!/usr/bin/perl
# Turns each stand-in firmware listing stubs/roms/NAME.lst into the image NAME.rom beside it.
# A listing line is "ADDRESS: WORD WORD ... ; comment", all octal; the first address is the
# image's start, words are stored low byte first, and a gap is filled with zero words.
use strict;
use File::Basename;
my $dir = dirname($0);
for my $lst (glob "$dir/*.lst") {
    my ($base, @words);
    open my $in, '<', $lst or die "$lst: $!";
    while (<$in>) {
        s/;.*//;
        next unless /^\s*([0-7]+):\s*([0-7\s]*)$/;
        my $at = oct $1;
        $base //= $at;
        my $i = ($at - $base) / 2;
        $words[$i++] = oct for split ' ', $2;
    }
    (my $rom = $lst) =~ s/\.lst$/.rom/;
    open my $out, '>:raw', $rom or die "$rom: $!";
    print $out pack 'v*', map { $_ // 0 } @words;
}
