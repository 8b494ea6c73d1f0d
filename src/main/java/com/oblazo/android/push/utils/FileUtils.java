package com.oblazo.android.push.utils;

import android.content.Context;

import com.oblazo.android.commons.models.ErrorCode;
import com.oblazo.android.commons.utils.ErrorUtils;
import com.oblazo.android.commons.utils.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilería para el manejo de archivos.
 */
public class FileUtils {

    private static final String TAG = "[IND]fileUtils";
    /**
     * Month comes first and hours are 24-hour.
     */
    private static SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
    /**
     * Read once when the class loads, so every line written by this process carries the same pid.
     */
    private static int myId = android.os.Process.myPid();

    /**
     * Añade un cambio de línea en el archivo para visualizar el cambio de ejecución del servicio.
     *
     * @param ctx - Contexto
     */
    public static void logRotation(Context ctx) {
        new Log(TAG, ctx);
        String filename = "remoteLogs";
        File remoteLog = new File(ctx.getFilesDir(), filename);
        // The timestamp and dashes are appended to an existing log.
        if(remoteLog.exists()) {
            String line = formatter.format(new Date()) + "\n----------------------------------\n";
            writeNewLine(ctx, remoteLog,line, true);
        }
    }

    /**
     * Escribe un nuevo registro en el archivo.
     *
     * @param ctx      - Contexto
     * @param hashCode - Identificador que se añade tras el pid
     * @param method   - Metodo que registro el log
     * @param message  - Mensaje a registrar
     */
    public static void writeFile(Context ctx, int hashCode, String method, String message) {
        Log log = new Log(TAG, ctx);
        //Obtenemos el archivo
        String filename = "remoteLogs";
        File remoteLog = new File(ctx.getFilesDir(), filename);
        // A new file starts with the timestamp and separator; the record below is appended after
        // it.
        if (!remoteLog.exists()) {
            try {
                remoteLog.createNewFile();
            } catch (Exception e) {
                log.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR.getErrorId(),
                        "writeFile: " + e.getLocalizedMessage())).writeLog();
            }
            String line = formatter.format(new Date()) + "\n----------------------------------\n";
            writeNewLine(ctx, remoteLog,line, false);
        }

        String packageName = ctx.getPackageName();

        StringBuilder line = new StringBuilder(formatter.format(new Date()));
        // Format is "timestamp pid-hashCode/packagename" with the method name joined straight
        // after the package name, then ": message".
        line.append(" ").append(myId).append("-").append(hashCode);
        line.append("/").append(packageName);
        line.append(method).append(": ");
        line.append(message).append("\n");
        writeNewLine(ctx, remoteLog, line.toString(), true);
    }

    /**
     * Añade una nueva línea al archivo.
     *
     * @param ctx        - Contexto
     * @param file       - Archivo
     * @param line       - Mensaje a registrar
     * @param isTracking - Indica si se añade al final del archivo en lugar de sobrescribirlo
     */
    private static void writeNewLine(Context ctx, File file, String line, boolean isTracking) {
        Log log = new Log(TAG, ctx);
        // The second argument chooses append (true) or overwrite (false).
        try (FileWriter logWriter = new FileWriter(file, isTracking)) {
            logWriter.append(line);
            logWriter.flush();
        } catch (Exception e) {
            log.e(ErrorUtils.INSTANCE.showError(ErrorCode.GENERAL_ERROR, "Exception file new line writer: " + e.getLocalizedMessage()));
        }
    }
}
