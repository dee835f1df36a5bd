# Writes R.java for package pkg from aapt's R.txt (first file). With a second file (a library's own R.txt),
# only the symbols that file lists are written, with the final ids.
FNR == NR { key = $2 " " $3; line[key] = $0; if (!(key in seen)) { seen[key] = 1; order[++n] = key } ; next }
{ want[$2 " " $3] = 1 }
END {
    lib = (ARGC > 2)
    dir = gen "/" pkg; gsub(/\./, "/", dir); system("mkdir -p " dir)
    file = dir "/R.java"
    print "package " pkg ";\n\npublic final class R {" > file
    ntypes = 0
    for (i = 1; i <= n; i++) {
        key = order[i]; if (lib && !(key in want)) continue
        split(key, kt, " "); t = kt[1]; name = kt[2]
        l = line[key]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", l)
        decl = (line[key] ~ /^int\[\]/) ? "int[]" : "int"
        body[t] = body[t] "        public static final " decl " " name " = " l ";\n"
        if (!(t in tseen)) { tseen[t] = 1; types[++ntypes] = t }
    }
    for (j = 1; j <= ntypes; j++) print "    public static final class " types[j] " {\n" body[types[j]] "    }" > file
    print "}" > file
    close(file)
}
