/*
 * Runs FFmpeg conversions of finished downloads and finds their outputs again on disk. A singleton
 * holds a fixed preset list, the last ConversionTask of each download id, and a map of
 * auto-conversions waiting for their download to finish. A DownloadManager listener, registered in
 * the constructor, calls checkScheduled on every item change. startConversion checks the item,
 * source, FFmpeg and free-mode limit, records a task and submits it to a single daemon thread, so
 * tasks run one after another. Outputs are not kept in memory: getConvertedFiles rebuilds the list
 * by testing each preset's output name next to the source.
 */
package wdm.web;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

import app.AppSettings;
import app.DownloadItem;
import app.DownloadManager;
import app.util.FileLogger;
import app.util.MediaUtils;
import app.util.SizeFormat;
import media.format.ConversionHistory;
import wdm.license.FreeMode;

/**
 * Conversion FFmpeg des téléchargements terminés vers l'un des préréglages (ceux que BatchDialog
 * envoie comme autoConvert).
 *
 * Le fichier converti est écrit à côté de l'original sous le nom "&lt;nom&gt;_&lt;préréglage&gt;.&lt;ext&gt;",
 * ce qui suffit à retrouver les sorties d'un téléchargement, même après un redémarrage. Une seule
 * conversion tourne à la fois ; les autres attendent leur tour (état QUEUED).
 */
public class VideoConverter {

    /**
     * Created lazily under the class lock in getInstance. Because the constructor registers a
     * listener, the first getInstance call is what hooks the converter into DownloadManager.
     */
    private static VideoConverter instance;

    /** Les 12 préréglages, dans l'ordre de la liste de BatchDialog. */
    private final List<Preset> presets = new ArrayList<Preset>();

    /** Dernière tâche de chaque téléchargement (clé : id du téléchargement). */
    private final Map<String, ConversionTask> tasks = new ConcurrentHashMap<String, ConversionTask>();

    /** Conversions automatiques en attente de la fin de leur téléchargement (id -> préréglage). */
    private final Map<String, String> scheduled = new ConcurrentHashMap<String, String>();

    /**
     * With a single thread, conversions run in submission order, and a task stays QUEUED until
     * every earlier one has finished. As a daemon thread, it does not keep the JVM alive at exit.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "wdm-video-converter");
        t.setDaemon(true);
        return t;
    });

    /**
     * Matches FFmpeg's input header. Duration: 01:02:03.50 gives 3600 + 120 + 3.5 = 3723.5
     * seconds, which serves as the 100% mark for progress.
     */
    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    public static synchronized VideoConverter getInstance() {
        if (instance == null) {
            instance = new VideoConverter();
        }
        return instance;
    }

    /**
     * The order added here is the order getPresets returns and the order in which
     * getConvertedFiles reports outputs. Each id doubles as the output file suffix, so changing
     * one hides the files already converted with it.
     */
    private VideoConverter() {
        presets.add(video("light-720p", "HD Léger 720p (MP4 - Gain ~70% Recommandé)", 720, "28", "128k"));
        presets.add(video("fhd-1080p", "Full HD 1080p (MP4 - Haute netteté)", 1080, "23", "192k"));
        presets.add(video("2k-1440p", "Quad HD 2K 1440p (MP4)", 1440, "23", "192k"));
        presets.add(video("4k-2160p", "Ultra HD 4K 2160p (MP4)", 2160, "23", "192k"));
        presets.add(video("ultra-480p", "Standard SD 480p (MP4 - Économie data)", 480, "28", "128k"));
        presets.add(video("eco-360p", "Mobile Éco 360p (MP4 - Ultra compact)", 360, "30", "96k"));
        presets.add(video("ultra-240p", "Ultra-Léger 240p (MP4)", 240, "32", "64k"));
        presets.add(video("mini-144p", "Mini Data 144p (MP4)", 144, "34", "48k"));
        // This preset has no scale filter, so it keeps the source resolution.
        presets.add(new Preset("hevc-x265", "Ultra-Compressé HEVC x265", "mp4", "mp4", false,
                "-c:v", "libx265", "-preset", "fast", "-crf", "28", "-tag:v", "hvc1",
                "-c:a", "aac", "-b:a", "128k", "-movflags", "+faststart"));
        presets.add(new Preset("audio-mp3-320", "Audio MP3 Haute Qualité (320 kbps)", "mp3", "mp3", true,
                "-vn", "-c:a", "libmp3lame", "-b:a", "320k"));
        presets.add(new Preset("audio-mp3", "Audio MP3 Standard (128 kbps)", "mp3", "mp3", true,
                "-vn", "-c:a", "libmp3lame", "-b:a", "128k"));
        // The m4a output uses the ipod muxer, which is why extension and muxer are separate
        // fields.
        presets.add(new Preset("audio-m4a", "Audio AAC / M4A (128 kbps)", "m4a", "ipod", true,
                "-vn", "-c:a", "aac", "-b:a", "128k"));

        // Les conversions automatiques partent quand leur téléchargement passe à l'état terminé.
        DownloadManager.getInstance().addListener(new DownloadManager.Listener() {
            @Override
            public void itemAdded(DownloadItem item) {
            }

            @Override
            public void itemChanged(DownloadItem item) {
                // Runs on whichever thread DownloadManager notifies from. checkScheduled returns
                // at once for ids with nothing scheduled.
                checkScheduled(item.getId());
            }

            @Override
            public void itemRemoved(String id) {
                // Only the pending auto-conversion is dropped; any task stored for that id stays
                // in tasks.
                scheduled.remove(id);
            }
        });
    }

    /**
     * Préréglage vidéo H.264 : hauteur maximale (une source plus petite garde sa taille, largeur
     * paire proportionnelle), CRF, débit audio.
     */
    private static Preset video(String id, String label, int height, String crf, String audioBitrate) {
        // With height 720, the filter is scale=-2:'min(720,trunc(ih/2)*2)'. A 1080-line source
        // comes down to 720, a 480-line source stays at 480, and an odd height is rounded down to
        // even. -2 gives an even width that keeps the aspect ratio.
        return new Preset(id, label, "mp4", "mp4", false,
                "-vf", "scale=-2:'min(" + height + ",trunc(ih/2)*2)'", "-c:v", "libx264", "-preset", "veryfast", "-crf", crf,
                "-c:a", "aac", "-b:a", audioBitrate, "-movflags", "+faststart");
    }

    public List<Preset> getPresets() {
        // The view is read-only, so callers cannot change the order or the content that file names
        // depend on.
        return Collections.unmodifiableList(presets);
    }

    public Preset getPreset(String id) {
        for (Preset p : presets) {
            // Linear search by id. A null or unknown id matches nothing and gives null.
            if (p.id.equals(id)) return p;
        }
        return null;
    }

    // ================================================================
    //  FICHIERS
    // ================================================================

    /**
     * Le fichier téléchargé : dans le dossier de l'élément, sinon dans le dossier de
     * téléchargement (la même recherche que ApiHandler).
     */
    static File sourceFile(DownloadItem item) {
        // If neither folder has the file, the first candidate is returned anyway, so callers must
        // test isFile themselves.
        File f = new File(DownloadManager.getInstance().getFolder(item), item.getFileName());
        if (f.exists()) return f;
        File f2 = new File(AppSettings.getInstance().getDownloadDir(), item.getFileName());
        return f2.exists() ? f2 : f;
    }

    private static File outputFile(File source, Preset preset) {
        String base = MediaUtils.stripExtension(source.getName());
        // A source clip.mkv with light-720p gives clip_light-720p.mp4 in the same folder. This
        // name is the only link between an output and its source.
        return new File(source.getParentFile(), base + "_" + preset.id + "." + preset.extension);
    }

    /** Les fichiers convertis présents sur le disque pour ce téléchargement. */
    public List<ConvertedFile> getConvertedFiles(DownloadItem item) {
        // Empty for a null item or one without a file name yet. Sizes are read now, and a .part
        // file never matches an output name, so unfinished conversions are not listed.
        List<ConvertedFile> list = new ArrayList<ConvertedFile>();
        if (item == null || item.getFileName() == null) return list;
        File source = sourceFile(item);
        for (Preset p : presets) {
            File out = outputFile(source, p);
            if (out.isFile()) {
                list.add(new ConvertedFile(out, p));
            }
        }
        return list;
    }

    /** Le fichier converti de ce nom pour ce téléchargement, ou null. */
    public ConvertedFile findConverted(String id, String fileName) {
        // The name must match exactly, case included, one of the outputs present now.
        // RangeFileHandler and deleteConverted reach converted files only through this lookup.
        DownloadItem item = DownloadManager.getInstance().getItem(id);
        if (item == null || fileName == null) return null;
        for (ConvertedFile cf : getConvertedFiles(item)) {
            if (cf.fileName.equals(fileName)) return cf;
        }
        return null;
    }

    public boolean deleteConverted(String id, String fileName) {
        // False when the name is not a current output or the delete fails. On success,
        // ShareRegistry.removeValue is given the deleted file's path.
        ConvertedFile cf = findConverted(id, fileName);
        if (cf == null) return false;
        File f = new File(cf.filePath);
        boolean ok = f.delete();
        if (ok) {
            ShareRegistry.removeValue(f.getAbsolutePath());
            FileLogger.writeLine("[WDM-WEB] Fichier converti supprimé : " + f.getName());
        }
        return ok;
    }

    // ================================================================
    //  CONVERSIONS
    // ================================================================

    public ConversionTask getTask(String id) {
        // Returns the most recent task even after it has finished, so callers can still read DONE,
        // ERROR or CANCELLED.
        return id == null ? null : tasks.get(id);
    }

    /**
     * Lance la conversion d'un téléchargement terminé. Faux si le téléchargement, son fichier ou le
     * préréglage est inconnu, si une conversion de ce fichier est déjà en cours, si FFmpeg manque
     * ou si le mode gratuit refuse la taille du fichier.
     */
    public synchronized boolean startConversion(String id, String formatId) {
        // The method is synchronized, so two calls for one id cannot both pass the isActive check
        // and queue two tasks.
        Preset preset = getPreset(formatId);
        DownloadItem item = id == null ? null : DownloadManager.getInstance().getItem(id);
        if (preset == null || item == null || item.getState() != DownloadItem.STATE_DONE) return false;
        File source = sourceFile(item);
        if (!source.isFile()) return false;
        ConversionTask current = tasks.get(id);
        // A finished task does not block a new one; the new task simply replaces it in the map.
        if (current != null && current.isActive()) return false;
        File ffmpeg = MediaUtils.getFfmpegFile();
        if (ffmpeg == null || !ffmpeg.exists()) {
            FileLogger.writeLine("[WDM-WEB] FFmpeg introuvable, conversion impossible");
            return false;
        }
        List<String> files = new ArrayList<String>();
        files.add(source.getAbsolutePath());
        // Goes on only when FreeMode returns true for this one-path list.
        if (!FreeMode.refuseOversizedConversion(source.getName(), files)) return false;

        ConversionTask task = new ConversionTask(id, preset, source, outputFile(source, preset), ffmpeg);
        // The task is stored before it is submitted, so getTask shows it as QUEUED at once. Any
        // pending auto-conversion is cleared because this conversion takes its place.
        tasks.put(id, task);
        scheduled.remove(id);
        FileLogger.writeLine("[WDM-WEB] Conversion en file : " + source.getName() + " -> " + preset.id);
        // Because this uses submit, an exception thrown by run is held in the discarded Future and
        // never reaches the worker thread.
        worker.submit(task::run);
        return true;
    }

    /** Annule la conversion en cours ou en attente, et la conversion automatique prévue. */
    public void cancelConversion(String id) {
        // Also works on a queued task: it is marked CANCELLED at once, and its run returns without
        // starting FFmpeg when the worker reaches it.
        if (id == null) return;
        scheduled.remove(id);
        ConversionTask task = tasks.get(id);
        if (task != null) task.cancel();
    }

    /**
     * Prévoit la conversion de ce téléchargement dès qu'il est terminé. S'il l'est déjà, elle
     * part tout de suite.
     */
    public void scheduleAutoConvert(String id, String presetId) {
        // An unknown preset is logged and nothing is stored.
        if (id == null || getPreset(presetId) == null) {
            FileLogger.writeLine("[WDM-WEB] Préréglage de conversion inconnu : " + presetId);
            return;
        }
        // A later call for the same id replaces the earlier preset. If the download is already
        // done, checkScheduled starts the conversion now.
        scheduled.put(id, presetId);
        checkScheduled(id);
    }

    /** Appelé à chaque changement d'un téléchargement : lance la conversion prévue s'il est terminé. */
    void checkScheduled(String id) {
        // Can be reached at the same time from the listener and from scheduleAutoConvert.
        String presetId = scheduled.get(id);
        if (presetId == null) return;
        DownloadItem item = DownloadManager.getInstance().getItem(id);
        if (item == null) {
            scheduled.remove(id);
            return;
        }
        if (item.getState() != DownloadItem.STATE_DONE) return;
        // remove(id, presetId) succeeds only for a caller that still sees this exact entry, so two
        // threads that both see DONE start the conversion once. A preset replaced in the meantime
        // is left for the next check.
        if (scheduled.remove(id, presetId)) {
            FileLogger.writeLine("[WDM-WEB] Conversion automatique de " + item.getFileName() + " en " + presetId);
            // A refused start is not retried; the schedule entry is already gone.
            if (!startConversion(id, presetId)) {
                FileLogger.writeLine("[WDM-WEB] Conversion automatique impossible pour " + item.getFileName());
            }
        }
    }

    // ================================================================
    //  CLASSES
    // ================================================================

    /** Un préréglage : identifiant, libellé, extension de sortie, format FFmpeg et options. */
    public static class Preset {
        public final String id;
        public final String label;
        public final String extension;
        /**
         * The value passed to FFmpeg's -f, which may differ from the extension, as with m4a and
         * ipod.
         */
        public final String muxer;
        public final boolean audioOnly;
        /**
         * Options placed between the input and the -progress and -f part of the command. toJson
         * leaves them out.
         */
        private final String[] args;

        Preset(String id, String label, String extension, String muxer, boolean audioOnly, String... args) {
            this.id = id;
            this.label = label;
            this.extension = extension;
            this.muxer = muxer;
            this.audioOnly = audioOnly;
            this.args = args;
        }

        /**
         * Gives only what a client needs to offer the choice; muxer and args stay out.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("label", label);
            o.put("extension", extension);
            o.put("audioOnly", audioOnly);
            return o;
        }
    }

    /** Un fichier converti présent sur le disque. */
    public static class ConvertedFile {
        public final String fileName;
        public final String filePath;
        public final String formatId;
        public final long size;

        /**
         * Name, path and size are read when the object is built, so it describes the file as it
         * was at that moment.
         */
        ConvertedFile(File file, Preset preset) {
            this.fileName = file.getName();
            this.filePath = file.getAbsolutePath();
            this.formatId = preset.id;
            this.size = file.length();
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("fileName", fileName);
            o.put("formatId", formatId);
            o.put("size", size);
            o.put("sizeStr", SizeFormat.format(size));
            return o;
        }
    }

    /**
     * Une conversion : QUEUED, RUNNING, puis DONE, ERROR ou CANCELLED. L'écriture se fait dans un
     * fichier ".part" renommé à la fin, pour qu'une sortie incomplète ne soit jamais listée.
     */
    public static class ConversionTask {
        public final String id;
        public final Preset preset;
        public final File source;
        public final File output;
        private final File ffmpeg;
        private final long created = System.currentTimeMillis();
        /**
         * States are plain strings. The field is volatile because the worker writes it while other
         * threads read it through isActive, cancel and toJson.
         */
        private volatile String status = "QUEUED";
        /**
         * Stays between 0 and 99 while running, and becomes 100 only after a successful rename.
         */
        private volatile int progress;
        private volatile String error;
        private volatile boolean cancelled;
        /**
         * The worker sets this once FFmpeg starts, and cancel reads it from another thread to kill
         * the process.
         */
        private volatile Process process;

        ConversionTask(String id, Preset preset, File source, File output, File ffmpeg) {
            this.id = id;
            this.preset = preset;
            this.source = source;
            this.output = output;
            this.ffmpeg = ffmpeg;
        }

        public boolean isActive() {
            return "QUEUED".equals(status) || "RUNNING".equals(status);
        }

        /**
         * The flag is set first so run sees it whichever way the race goes. Before run starts, the
         * task becomes CANCELLED here. During a run, only the process is killed and run records
         * CANCELLED itself.
         */
        void cancel() {
            if (!isActive()) return;
            cancelled = true;
            Process p = process;
            if (p != null) p.destroyForcibly();
            if ("QUEUED".equals(status)) status = "CANCELLED";
        }

        void run() {
            // A task cancelled while queued ends here without starting FFmpeg.
            if (cancelled) {
                status = "CANCELLED";
                return;
            }
            status = "RUNNING";
            // FFmpeg writes to a .part name that matches no output name, so getConvertedFiles
            // ignores the file until the rename.
            File part = new File(output.getParentFile(), output.getName() + ".part");
            List<String> cmd = new ArrayList<String>();
            cmd.add(ffmpeg.getAbsolutePath());
            // -y overwrites a leftover .part, and -nostdin stops FFmpeg from reading input.
            // -progress pipe:1 puts key=value progress lines on stdout, and stderr is merged in
            // below so one reader sees both. The explicit -f is needed because a .part name gives
            // FFmpeg no format to infer.
            Collections.addAll(cmd, "-hide_banner", "-nostdin", "-y", "-i", source.getAbsolutePath());
            Collections.addAll(cmd, preset.args);
            Collections.addAll(cmd, "-progress", "pipe:1", "-f", preset.muxer, part.getAbsolutePath());
            FileLogger.writeLine("[WDM-WEB] Conversion FFmpeg : " + source.getName() + " -> " + output.getName());

            // Les dernières lignes de FFmpeg, pour le message d'erreur.
            LinkedList<String> tail = new LinkedList<String>();
            int exit = -1;
            try {
                ProcessBuilder pb = new ProcessBuilder(cmd);
                pb.redirectErrorStream(true);
                process = pb.start();
                // Covers a cancel that arrived after the flag check at the top but before process
                // was assigned.
                if (cancelled) process.destroyForcibly();
                double duration = 0;
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        Matcher m = DURATION.matcher(line);
                        // Only the first Duration line counts. Later lines that contain the word
                        // fall through to the other checks.
                        if (duration <= 0 && m.find()) {
                            duration = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                                    + Double.parseDouble(m.group(3));
                        } else if (line.startsWith("out_time_us=") || line.startsWith("out_time_ms=")) {
                            // out_time_ms est lui aussi en microsecondes.
                            try {
                                // With a duration of 200 s, out_time_us=50000000 gives 50 s done
                                // and progress 25. The cap at 99 keeps 100 for DONE, and without a
                                // known duration progress stays 0.
                                double done = Long.parseLong(line.substring(line.indexOf('=') + 1).trim()) / 1e6;
                                if (duration > 0) progress = (int) Math.max(0, Math.min(99, done * 100 / duration));
                            } catch (NumberFormatException ignored) {
                            }
                        } else if (!line.contains("=") || line.contains(" ")) {
                            // Keeps lines that look like log text: anything without = or
                            // containing a space. Bare key=value progress lines are skipped, and
                            // only the last five lines are kept.
                            tail.add(line);
                            if (tail.size() > 5) tail.removeFirst();
                        }
                    }
                }
                // Waits for the exit code after output ends. exit stays -1 if starting or reading
                // threw.
                exit = process.waitFor();
            } catch (Exception e) {
                // The exception message becomes the last line of tail, and so the reported error.
                tail.add(e.getMessage());
                FileLogger.log(e);
            }

            // Cancellation takes precedence over the exit code, and the partial .part left by a
            // killed FFmpeg is removed.
            if (cancelled) {
                part.delete();
                status = "CANCELLED";
                FileLogger.writeLine("[WDM-WEB] Conversion annulée : " + source.getName());
                return;
            }
            // Success needs exit 0, the .part present and the rename. If any of the three fails,
            // the .part is deleted in the branch below.
            if (exit == 0 && part.isFile() && part.renameTo(output)) {
                progress = 100;
                status = "DONE";
                FileLogger.writeLine("[WDM-WEB] Conversion terminée : " + output.getName());
                ConversionHistory.add(new ConversionHistory.ConversionEntry(System.currentTimeMillis(), true,
                        source.getName(), output.getName(), preset.label));
            } else {
                part.delete();
                // The error shown is FFmpeg's last text line, or the exit code if no line was
                // kept.
                error = tail.isEmpty() ? "FFmpeg code " + exit : tail.getLast();
                status = "ERROR";
                FileLogger.writeLine("[WDM-WEB] Échec de la conversion de " + source.getName() + " : " + error);
                ConversionHistory.add(new ConversionHistory.ConversionEntry(System.currentTimeMillis(), false,
                        source.getName(), output.getName(), error));
            }
        }

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("formatId", preset.id);
            o.put("formatLabel", preset.label);
            o.put("status", status);
            o.put("progress", progress);
            o.put("outputFile", output.getName());
            // Holds the time the task was created, that is when it was queued, not when FFmpeg
            // began.
            o.put("startedAt", created);
            if (error != null) o.put("error", error);
            return o;
        }
    }
}
