#!/usr/bin/perl
# Rewrites a staged copy of res/ (and the staged manifest) so that Debian's aapt 1 (API 29 framework) reads
# what modern AAR resources write for aapt2. Usage: aapt1-compat.pl PUBLIC_LIST COMPAT_VALUES_FILE FILE...
use strict; use warnings;
my ($publist, $compatfile, @files) = @ARGV;
my %public; open(my $p, '<', $publist) or die; while (<$p>) { chomp; $public{$_} = 1; } close $p;
my (%macro, %compat);
for my $f (@files) {   # collect macros first
    next unless $f =~ m{/values[^/]*/[^/]+\.xml$};
    local $/; open(my $h, '<', $f) or die; my $s = <$h>; close $h;
    while ($s =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs) { $macro{$1} = $2; }
}
for my $f (@files) {
    local $/; open(my $h, '<', $f) or die "$f: $!"; my $s = <$h>; close $h; my $o = $s;
    my $values = $f =~ m{/values[^/]*/[^/]+\.xml$};
    $s =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
    for (1..3) { $s =~ s{\@macro/([\w.]+)}{exists $macro{$1} ? $macro{$1} : "\@macro/$1"}ge; }
    $s =~ s{<id\s+name=}{<item type="id" name=}g;
    $s =~ s{<dimen\s+name="([^"]+)"\s*>([^<]*%)</dimen>}{<item name="$1" type="dimen">$2</item>}g;
    $s =~ s{(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)}{$1 . styleable($2) . $3}gse if $values;
    $s =~ s{\@android:color/system_\w+?_(\d+)}{my $t = int((1000 - $1) * 255 / 1000); sprintf('#FF%02X%02X%02X', $t, $t, $t)}ge;
    $s =~ s{\s+android:(\w+)="[^"]*"}{$public{"attr/$1"} ? $& : ''}ge;
    $s =~ s{\s*<item\s+name="android:(\w+)"[^>]*>.*?</item>}{$public{"attr/$1"} ? $& : ''}gse;
    $s =~ s{\s*<item\s+name="android:(\w+)"[^>]*/>}{$public{"attr/$1"} ? $& : ''}ge;
    $s =~ s{"\@id/}{"\@+id/}g unless $values;
    if ($s ne $o) { open(my $w, '>', $f) or die; print $w $s; close $w; }
}
open(my $c, '>', $compatfile) or die;
print $c qq{<?xml version="1.0" encoding="utf-8"?>\n<resources>\n};
print $c qq{  <attr name="compat_android_$_" format="float|reference"/>\n} for sort keys %compat;
print $c "</resources>\n"; close $c;

sub styleable {
    my ($body) = @_; my %seen;
    $body =~ s{<attr\b[^>]*?\bname="android:(\w+)"[^>]*?(/>|>.*?</attr>)}{
        my $n = $1;
        if (!$public{"attr/$n"}) { $compat{$n} = 1; $seen{"c$n"}++ ? '' : qq{<attr name="compat_android_$n"/>} }
        else { $seen{"a$n"}++ ? '' : qq{<attr name="android:$n"/>} }
    }gse;
    $body =~ s{<attr\s+name="(\w+)"\s*/>}{$seen{"x$1"}++ ? '' : $&}ge;
    return $body;
}
