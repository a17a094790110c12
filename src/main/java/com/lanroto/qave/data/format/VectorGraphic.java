/*
 * Exports one survey as an SVG document in one of three views: plan, section rotated by an angle,
 * or extended elevation. dataToFile loads the measurements and has PointCalculate recompute the
 * coordinate table `cords` at exportScale. It then sizes the canvas from the coordinate bounds and
 * starts one of three recursive walkers at the first measurement; the walker appends markup to the
 * shared `lines`, `points` and `labels` fields. The walkers read `cords` and those fields, so they
 * only give sound output after `cords` has been recomputed and the fields reset in the same call.
 * Stored drawings and symbols are moved into the same SVG space and written, with the grid and
 * survey, as stacked groups; later groups paint over earlier ones.
 */
package com.lanroto.qave.data.format;

import android.content.Context;

import com.lanroto.qave.common.Codes;
import com.lanroto.qave.data.Draw;
import com.lanroto.qave.data.MeasureData;
import com.lanroto.qave.data.MeasurePoint;
import com.lanroto.qave.data.PathPoint;
import com.lanroto.qave.data.PointCalculate;
import com.lanroto.qave.data.Symbol;
import com.lanroto.qave.fragment.Graphic;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

/**
 * Relies on Format for surveyId and for the data-source getters that supply measurements,
 * declination, drawings and symbols.
 */
public class VectorGraphic extends Format {
    /**
     * Blank border in SVG units added on every side; width and height each grow by 2 * MARGIN, so
     * a plan extent of 53.1 becomes floor(53.1) + 40 = 93.
     */
    private static final int MARGIN = 20;
    // Определения SVG-символов, на которые ссылаются элементы <use>
    private final static String SYMBOLS_DEF = "" +
            "<symbol id=\"airflow\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-4.38,10.73l4.2-3.84V3.55L-4.07,7.13l-.31-.29L-.18,3V-6.89a3.37,3.37,0,0,0-1.68.53l1.68-4.15L0-11l.21.51h0v0l1.65,4.1A3.26,3.26,0,0,0,.24-6.89v14l-.08,0L-4.07,11Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"anastomosis\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M2.23-4.78l.37.24L5.22-2.78l-.47.57L2.49-3.7l-4.61,8-.24.44-.37-.34L-5.22,2.3l.55-.52,2.1,1.82L2-4.39Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"bivouac\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M.25-7.66l.24.58L.54-7l3.88.48-3.31.91L6,6H8.35v.48l-16.7.07V6.05h2.64L0-7.08Zm0,1.32L-5.13,6H-4l2.07-5L.2-4l2.09,5L4.37,6H5.44Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"bones\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M2.44,4.27l-.16,0H2.13a.22.22,0,0,1-.11,0l-.1-.06a.39.39,0,0,1-.09-.11l-.08-.13a1.51,1.51,0,0,1-.06-.15l-.07-.17s0-.11-.08-.19-.06-.16-.08-.21a4.75,4.75,0,0,0-.38-.71c-.18-.29-.43-.64-.74-1A11.15,11.15,0,0,0-.7.32,6.73,6.73,0,0,0-2-.64a4.12,4.12,0,0,0-1.44-.52A1.64,1.64,0,0,1-5-2.19.72.72,0,0,1-5-2.44a1,1,0,0,1,0-.29A.52.52,0,0,1-4.87-3a.54.54,0,0,1,.35-.15L-4-3.22l.46,0a.54.54,0,0,0,.27-.06A.52.52,0,0,0-3-3.56a.74.74,0,0,0,.13-.31.54.54,0,0,1,.15-.26.54.54,0,0,1,.3-.15.83.83,0,0,1,.47,0,1.11,1.11,0,0,1,.35.4A7.46,7.46,0,0,1-1-2.76q.18.42.33.72a3.22,3.22,0,0,0,.39.57L.1-1a4.77,4.77,0,0,0,.58.43c.28.18.51.33.69.43l1,.56a1.84,1.84,0,0,0,.39.23A5.29,5.29,0,0,1,3.22.9l.43.26a3.7,3.7,0,0,1,.46.3l.36.29a2.28,2.28,0,0,1,.31.32A1,1,0,0,1,5,2.4c.2.48,0,.78-.47.91h0a8.48,8.48,0,0,0-1.12.09,1,1,0,0,0-.42.44A1,1,0,0,1,2.44,4.27Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"calcite\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M2.36-2.22l.05.46.34,3.91L2,2.22,1.65-1.26-2.52-.06l-.23-.7L1.89-2.08Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"cauliflower\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M5.58,3.22v-3A2.12,2.12,0,0,0,6.92-.43a1.78,1.78,0,0,0,.55-1.32,1.92,1.92,0,0,0-.65-1.42,2.19,2.19,0,0,0-1.53-.59,2.21,2.21,0,0,0-1.54.59,1.78,1.78,0,0,0-.64,1.42A1.86,1.86,0,0,0,3.65-.43,2.12,2.12,0,0,0,5,.23v3H.26v-3A2.17,2.17,0,0,0,1.61-.43a1.81,1.81,0,0,0,.54-1.32,1.91,1.91,0,0,0-.64-1.42A2.21,2.21,0,0,0,0-3.76a2.21,2.21,0,0,0-1.54.59,1.82,1.82,0,0,0-.64,1.42A1.83,1.83,0,0,0-1.66-.43,2.12,2.12,0,0,0-.32.23v3H-5v-3A2.12,2.12,0,0,0-3.71-.43a1.78,1.78,0,0,0,.55-1.32,1.92,1.92,0,0,0-.65-1.42,2.19,2.19,0,0,0-1.53-.59,2.21,2.21,0,0,0-1.54.59,1.83,1.83,0,0,0-.65,1.42A1.87,1.87,0,0,0-7-.43,2.12,2.12,0,0,0-5.64.23v3H-8v.54H8V3.22Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"clay\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M1.85-1.33a3,3,0,0,1,1.67.48,3.23,3.23,0,0,1,1,1l.29.51-1,.43a3.81,3.81,0,0,0-.23-.4A3.74,3.74,0,0,0,2.93,0,1.77,1.77,0,0,0,1.85-.32a2.57,2.57,0,0,0-1.1.15A.86.86,0,0,0,.51.14,2.23,2.23,0,0,1,0,.88a2.55,2.55,0,0,1-1.45.43,3.16,3.16,0,0,1-2.75-1,4.28,4.28,0,0,1-.37-.57,3.91,3.91,0,0,1-.21-.47l0-.16,1-.22a1.87,1.87,0,0,0,.45.79A2.12,2.12,0,0,0-1.51.33,1.82,1.82,0,0,0-.69.14l.21-.36A1.53,1.53,0,0,1,.17-1,3.76,3.76,0,0,1,1.85-1.33Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"crystals\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-2.94-5.38,0-.72,2.94-5.38,3.62-5,.68-.36H6.56V.36H.68L3.62,5l-.68.36L0,.72-2.94,5.38-3.62,5-.68.36H-6.56V-.36H-.68L-3.62-5Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"curtain\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M3.57-6.69l.52.53L.39-3V-.33L.1-.26a3.79,3.79,0,0,0-1,.41c-.58.3-.87.65-.87,1v.07A1.61,1.61,0,0,0-.84,2.48a3.69,3.69,0,0,0,.45.24L0,2.86l.13.05L.39,3V6.12H-.39V3.51a7.65,7.65,0,0,1-.9-.46A2.19,2.19,0,0,1-2.54,1.28V1.23A2,2,0,0,1-1.31-.48,5.32,5.32,0,0,1-.39-.86V-3l-3.7-3.14.52-.53L0-3.67Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"disk\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-.09-4.19a2.43,2.43,0,0,1,1.7.64A2,2,0,0,1,2.35-2,2.09,2.09,0,0,1,1.81-.55,2.44,2.44,0,0,1,.35.23l2.18,3.6-.68.33L0,1.14-1.48,4.19l-.71-.29L-.41.25A2.53,2.53,0,0,1-1.9-.47a2,2,0,0,1-.63-1.41,2,2,0,0,1,.67-1.61,2.46,2.46,0,0,1,1.72-.7ZM1.05-3.06.56-3.49l-.69,0A1.72,1.72,0,0,0-1.29-3a1.51,1.51,0,0,0-.45,1.08,1.36,1.36,0,0,0,.51,1A1.68,1.68,0,0,0-.07-.44v0l0,0A1.7,1.7,0,0,0,1.11-.92,1.36,1.36,0,0,0,1.56-2,1.47,1.47,0,0,0,1.05-3.06Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"entrance\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M4.46,9H-4.46L0-9Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"flowstone\" viewBox=\"-12 -12 24 24\">\n" +
            "<rect x=\"-6\" y=\"-0.21\" width=\"12\" height=\"0.42\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"flutes\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-7-1H7v.72H3.87A4.7,4.7,0,0,1,2.16,1.5,4.2,4.2,0,0,1,0,2.13,3.94,3.94,0,0,1-2.19,1.5,4.18,4.18,0,0,1-3.76-.27H-7Zm4.17.72A3.15,3.15,0,0,0-1.65,1,3.21,3.21,0,0,0,0,1.41,3.49,3.49,0,0,0,1.6,1,3.68,3.68,0,0,0,3-.27Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"gradient\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M2.58-3.83,0-10-2.58-3.83A4.74,4.74,0,0,1-.17-4.5V10H.25V-4.5A6.65,6.65,0,0,1,2.58-3.83Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"guano\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-3.24-3a2.15,2.15,0,0,1,1.57.55A3.93,3.93,0,0,1-.59.24a4.32,4.32,0,0,1,2.75-2.3,2.68,2.68,0,0,1,2.23.36A2.36,2.36,0,0,1,5.5.19l-.79,0a1.72,1.72,0,0,0-.79-1.37,1.94,1.94,0,0,0-1.55-.24A3.53,3.53,0,0,0,.48,0,6.63,6.63,0,0,0-.69,3l-.79-.09a10.72,10.72,0,0,0,0-3.16A3.21,3.21,0,0,0-2.22-2,1.44,1.44,0,0,0-3.37-2.3,3.45,3.45,0,0,0-5-1.54l-.5-.55a4.29,4.29,0,0,1,2-.91A.9.9,0,0,1-3.24-3Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"helictites\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-4.59-7.92h.79v7.7l3.41,0V-7.92H.39V-.17L4.2-.12h.39v8H3.8V.6L.39.55V7.92H-.39V.55L-4.2.5l-.39,0v-8.4Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"human\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-3.59-3.29A5.13,5.13,0,0,1,0-4.66,5.13,5.13,0,0,1,3.59-3.29,4.3,4.3,0,0,1,5.09,0a4.3,4.3,0,0,1-1.5,3.29A5.13,5.13,0,0,1,0,4.66,5.13,5.13,0,0,1-3.59,3.29,4.3,4.3,0,0,1-5.09,0,4.3,4.3,0,0,1-3.59-3.29Zm.28.77A3.68,3.68,0,0,0-4.3,0a3.62,3.62,0,0,0,1,2.57L-.5.05ZM0-3.94A4.42,4.42,0,0,0-2.75-3L.16-.36H4.28A3.62,3.62,0,0,0,2.91-2.9,4.38,4.38,0,0,0,0-3.94ZM.16.46-2.7,3.07A4.42,4.42,0,0,0,0,3.94a4.37,4.37,0,0,0,2.87-1A3.78,3.78,0,0,0,4.28.46Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"karren\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M1-5.84h0a1.37,1.37,0,0,1,1.06.68A3.33,3.33,0,0,1,2.5-3.79,25.79,25.79,0,0,1,2.36,0a18.61,18.61,0,0,0-.08,3.72,2.68,2.68,0,0,0,.41,1.2,1.13,1.13,0,0,0,.79.5A.92.92,0,0,0,4,4.94a4.43,4.43,0,0,0,.47-1.22c.16-.64.36-1.86.59-3.66a26.71,26.71,0,0,1,.64-3.69,4.62,4.62,0,0,1,.57-1.29,1.34,1.34,0,0,1,1-.59h0A1.28,1.28,0,0,1,8.37-5a2.17,2.17,0,0,1,.39,1.15A19.91,19.91,0,0,1,8.54-.53a21.51,21.51,0,0,0-.2,3.64A2.64,2.64,0,0,0,9.45,5.36,1.91,1.91,0,0,0,10.88,5a3.84,3.84,0,0,0,.7-1l.42.2-.1.18-.12.21-.11.18L11.52,5a.94.94,0,0,1-.14.16c-.06.07-.13.12-.19.18a2.5,2.5,0,0,1-1.85.41H9.29l0,0A3.06,3.06,0,0,1,7.87,3.13a22.11,22.11,0,0,1,.2-3.7,18.17,18.17,0,0,0,.22-3.28A1.85,1.85,0,0,0,8-4.79a.77.77,0,0,0-.67-.3.93.93,0,0,0-.64.42,4.51,4.51,0,0,0-.51,1.15A26.26,26.26,0,0,0,5.54.1c-.24,1.83-.45,3.07-.61,3.72a5.38,5.38,0,0,1-.51,1.34,1.33,1.33,0,0,1-.89.68H3.47A1.58,1.58,0,0,1,2.3,5.16a3.29,3.29,0,0,1-.49-1.4A20.27,20.27,0,0,1,1.89,0,23.45,23.45,0,0,0,2-3.75a2.94,2.94,0,0,0-.32-1.19A.93.93,0,0,0,1-5.42,1.1,1.1,0,0,0,.19-5,3.69,3.69,0,0,0-.43-3.76,20.78,20.78,0,0,0-1.07.07c-.2,2-.37,3.32-.49,3.86A4.48,4.48,0,0,1-2,5.26,1.06,1.06,0,0,1-3,5.81h0a1.9,1.9,0,0,1-1.29-.67,2.7,2.7,0,0,1-.58-1.31,14.92,14.92,0,0,1,0-3.6q0-.12.06-.54c0-.28,0-.47,0-.57s0-.28,0-.52,0-.42,0-.55,0-.28,0-.47,0-.36,0-.51,0-.29,0-.43A3.09,3.09,0,0,0-5-4.62a1.19,1.19,0,0,0-.67-.6,1.5,1.5,0,0,0-1.2.9A7,7,0,0,0-7.41-2.1c0,.39-.1,1-.14,1.76s-.11,1.47-.18,2.08A9.61,9.61,0,0,1-8,3.32h0l0,0A2.81,2.81,0,0,1-9.2,4.62a1.82,1.82,0,0,1-1.35.15A1.94,1.94,0,0,1-11.61,4,2.39,2.39,0,0,1-12,2.56l.47,0a1.92,1.92,0,0,0,.31,1.16,1.47,1.47,0,0,0,.81.62,1.3,1.3,0,0,0,1-.11A2.32,2.32,0,0,0-8.5,3.18a7.53,7.53,0,0,0,.29-1.5Q-8.1.8-8-.36c0-.78.1-1.37.16-1.78A7.23,7.23,0,0,1-7.28-4.5,1.93,1.93,0,0,1-5.65-5.66h.05l0,0a1.59,1.59,0,0,1,1,.84,3.47,3.47,0,0,1,.34,1.41,4.91,4.91,0,0,1,0,.57v.54c0,.15,0,.37,0,.66s0,.47,0,.58,0,.33-.06.68,0,.56-.06.63a14.78,14.78,0,0,0,0,3.49,2.58,2.58,0,0,0,.5,1.13,1.57,1.57,0,0,0,1,.5A.61.61,0,0,0-2.44,5,3.89,3.89,0,0,0-2,3.85C-1.9,3.31-1.74,2-1.53,0A20.65,20.65,0,0,1-.86-3.89,3.89,3.89,0,0,1-.18-5.26,1.58,1.58,0,0,1,1-5.84Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"moonmilk\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-4.78-3.06a3.39,3.39,0,0,1,1.5.34,2.48,2.48,0,0,1,1.1,1,3.74,3.74,0,0,1,1.62-.8,3.52,3.52,0,0,1,1.71,0,2.9,2.9,0,0,1,1.39.77A2.49,2.49,0,0,1,3.25-.37,4,4,0,0,1,5-.76a3.58,3.58,0,0,1,1.6.36A2.84,2.84,0,0,1,7.88.92a2.32,2.32,0,0,1,0,1.88.34.34,0,0,1-.37.26A.36.36,0,0,1,7.25,3a.32.32,0,0,1-.12-.25.21.21,0,0,1,0-.12,2,2,0,0,0,0-1.43,2,2,0,0,0-1-.9A2.81,2.81,0,0,0,4.68,0,2.78,2.78,0,0,0,3.12.56L2.46.25A1.7,1.7,0,0,0,2.15-1.1,2.15,2.15,0,0,0,1-1.81a2.85,2.85,0,0,0-1.58.06A3,3,0,0,0-2-.83l-.71-.12A1.74,1.74,0,0,0-3.55-2a2.36,2.36,0,0,0-1.39-.27,3.08,3.08,0,0,0-1.45.53A2.33,2.33,0,0,0-7.32-.56a.35.35,0,0,1-.37.24A.39.39,0,0,1-8-.42a.33.33,0,0,1-.1-.26v-.1A3,3,0,0,1-6.89-2.35,4,4,0,0,1-5-3Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"narrow\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-1.5,5V-5h0.64V5H-1.5z\"/>\n" +
            "<path d=\"M0.86,5V-5H1.5V5H0.86z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"paleoflow\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M.38-12V.17A1.9,1.9,0,0,0,1,0,1.57,1.57,0,0,0,1.7-.72a1.86,1.86,0,0,0,.23-1c0-.09,0-.14.08-.16a.92.92,0,0,1,.24,0,.52.52,0,0,0,.25,0h.08A2.48,2.48,0,0,1,2,0,2.5,2.5,0,0,1,.38.77V7.21H2.09L0,12-1.8,7.23c.07,0,.59,0,1.53,0V.77A3,3,0,0,1-1.35.43a2.16,2.16,0,0,1-1-1,2.38,2.38,0,0,1-.24-1.33l.67,0a2,2,0,0,0,.15,1,1.73,1.73,0,0,0,.59.67A2.14,2.14,0,0,0-.27.16V-12Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"rain\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-4.14-6.34h0.71v4.69h-0.71V-6.34z\"/>\n" +
            "<path d=\"M-0.35-6.34h0.71v4.69h-0.71V-6.34z\"/>\n" +
            "<path d=\"M3.43-6.34h0.71v4.69H3.43V-6.34z\"/>\n" +
            "<path d=\"M-4.14,1.65h0.71v4.69h-0.71V1.65z\"/>\n" +
            "<path d=\"M-0.35,1.65h0.71v4.69h-0.71V1.65z\"/>\n" +
            "<path d=\"M3.43,1.65h0.71v4.69H3.43V1.65z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"rats\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M8.78-2.32,7-2.27c-.51-.17-.65-.56-1.46-.45l-.25.45C3.59-2.75,2.59-3.66.56-3.62l-1.35.3A4.89,4.89,0,0,0-4.24,1.57c-.68.6-2.58.86-3.39.94a6.84,6.84,0,0,0-1.62.39,4.91,4.91,0,0,0-1,.52A1.75,1.75,0,0,0-11,4.61a1.16,1.16,0,0,0,.59,1.48,1.3,1.3,0,0,1,.14.12c.16-.52-.35-.92-.2-1.42a3.35,3.35,0,0,1,.27-.45,3.18,3.18,0,0,1,1.79-1c.63-.12,1.27-.22,1.91-.3.48-.07,1,0,1.4-.12A6.94,6.94,0,0,1-4,2.82,30.64,30.64,0,0,0,.41,2.69l2.16.15c.1-.09,0,0,.1-.15a.87.87,0,0,0-.9-.55c.86-1,2.27-.37,3.1-.05.5.19,1,0,1.25.4.11-.1.1-.07.15-.25.3,0,.31.07.6.15-.06-.49-.34-.64-1-.6a.78.78,0,0,1,0-.55C6.3.56,7.29.73,8.13.43a13.78,13.78,0,0,0,2.15-.9l.6-.85v-.2A16.9,16.9,0,0,0,8.78-2.32Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol id=\"sand\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-1.58,0.83c0.23,0.2,0.35,0.44,0.36,0.73c0.01,0.29-0.08,0.54-0.28,0.75c-0.2,0.21-0.46,0.32-0.78,0.33c-0.32,0.01-0.6-0.08-0.83-0.26C-3.36,2.19-3.49,1.95-3.5,1.67C-3.51,1.38-3.41,1.12-3.2,0.9c0.21-0.22,0.48-0.34,0.8-0.35C-2.08,0.54-1.81,0.64-1.58,0.83z\"/>\n" +
            "<path d=\"M0.08-2.36c0.23,0.2,0.35,0.44,0.36,0.73c0.01,0.29-0.08,0.54-0.28,0.75c-0.2,0.21-0.46,0.32-0.78,0.33c-0.32,0.01-0.59-0.07-0.83-0.26s-0.37-0.42-0.38-0.71c-0.01-0.29,0.09-0.54,0.3-0.76c0.21-0.22,0.48-0.33,0.8-0.35C-0.42-2.65-0.14-2.56,0.08-2.36z\"/>\n" +
            "<path d=\"M3.12,0.55c0.23,0.2,0.35,0.43,0.38,0.71c0.02,0.28-0.07,0.53-0.28,0.75C3,2.23,2.73,2.35,2.42,2.36C2.1,2.37,1.82,2.28,1.58,2.08C1.34,1.88,1.22,1.64,1.2,1.35c-0.01-0.29,0.09-0.54,0.3-0.75C1.72,0.4,1.99,0.29,2.3,0.28S2.89,0.36,3.12,0.55z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"scallops\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M.05-3.74l.21,0A2.35,2.35,0,0,1,1.74-3a2,2,0,0,1,.59,1.55v0l0,0A9.59,9.59,0,0,1-.08,3.27l-.39.47-.27-.55A14.26,14.26,0,0,1-2.33-1.89v-.05l0-.05A2,2,0,0,1-1.44-3.3,2.42,2.42,0,0,1,.05-3.74ZM-.11-3A1.44,1.44,0,0,0-1.55-1.89,13.06,13.06,0,0,0-.29,2.33,8.6,8.6,0,0,0,1.55-1.54a1.41,1.41,0,0,0-.38-1A1.62,1.62,0,0,0,.18-3Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"sink\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M.72,9.41H.9c1.94,0,3.26-.54,3.94-1.51a3.61,3.61,0,0,0,.33-.69,2,2,0,0,0,.11-.54V6.46l.69,0a2.8,2.8,0,0,1-.58,1.78C4.58,9.39,3.1,10,.93,10H-.93q-3.25,0-4.46-1.8a2.74,2.74,0,0,1-.43-.83A2.37,2.37,0,0,1-6,6.67V6.43l.68,0A2.27,2.27,0,0,0-4.84,7.9c.68,1,2,1.47,3.93,1.48l.5,0ZM-1.46-10a.68.68,0,0,0,.16.41A2.77,2.77,0,0,0-.51-9l0,0a3.63,3.63,0,0,1,1,.7,1.15,1.15,0,0,1,.34.88c0,.58-.53,1.14-1.49,1.68-.68.42-1,.79-1,1.11s.3.61.84,1h0Q.61-2.86.46-1.78a3.51,3.51,0,0,1-1.55,2,.61.61,0,0,0-.26.41,1.67,1.67,0,0,0,.1.51,5.3,5.3,0,0,1,.32,1L.56,1.9.46,8.06-3.4,2.54l1.73-.28A6.16,6.16,0,0,0-2,1.39,1.7,1.7,0,0,1-2.09.58a1.21,1.21,0,0,1,.53-.82h0v0C-.75-.86-.33-1.38-.28-1.85s-.23-.87-.91-1.27h0C-2-3.6-2.37-4.1-2.4-4.61S-2-5.74-1.09-6.29C-.34-6.72.06-7.1.09-7.44a.67.67,0,0,0-.18-.43,3.17,3.17,0,0,0-.79-.58,2.93,2.93,0,0,1-1-.67A1.16,1.16,0,0,1-2.17-10Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"spring\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-1.34-9.86,2.52-4.34.78-4.06a8,8,0,0,0,.29.87,1.4,1.4,0,0,1,.13.79,1.3,1.3,0,0,1-.52.84l0,0v0C-.13-.95-.55-.42-.61,0S-.37.91.31,1.3l0,0c.75.46,1.14,1,1.18,1.46S1.12,3.92.21,4.46C-.54,4.9-.94,5.29-1,5.64a.74.74,0,0,0,.18.43A3.2,3.2,0,0,0,0,6.62a3,3,0,0,1,1,.7,1.14,1.14,0,0,1,.31.86A1.74,1.74,0,0,1,.71,9.26H.92c1.92,0,3.22-.52,3.9-1.51a2.05,2.05,0,0,0,.35-.67,2.59,2.59,0,0,0,.1-.55l0-.19.65,0a2.84,2.84,0,0,1-.55,1.8C4.58,9.26,3.08,9.85.92,9.86H-.92c-2.17,0-3.66-.6-4.49-1.77a3.65,3.65,0,0,1-.4-.85A2.43,2.43,0,0,1-6,6.53V6.29l.66,0a2.08,2.08,0,0,0,.47,1.41c.68,1,2,1.5,3.91,1.51H-.4c.62-.43.94-.8,1-1.1a.76.76,0,0,0-.16-.43,3.25,3.25,0,0,0-.79-.51v0a3.8,3.8,0,0,1-1-.7,1.15,1.15,0,0,1-.34-.91q.06-.84,1.5-1.68c.68-.4,1-.77,1-1.1S.49,2.21,0,1.87c0,0,0,0,0,0C-1,1.32-1.44.69-1.34,0a3.58,3.58,0,0,1,1.55-2,.54.54,0,0,0,.23-.38A1.28,1.28,0,0,0,.37-3a4.57,4.57,0,0,1-.32-1l-1.49.24Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"stalactite\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M3.57-6.69l.52.53L.39-3V6.12H-.39V-3l-3.7-3.14.52-.53L0-3.67Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"stalagmite\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M.38-6.42V2.75L4.11,5.89l-.56.53L0,3.4l-3.57,3-.53-.53,3.7-3.14V-6.42Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"stalagnate\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M3.55-8.46l.56.53L.38-4.78v9L4.11,7.36l-.56.53L0,4.86l-3.57,3-.53-.53,3.7-3.14v-9l-3.7-3.15.53-.53L0-5.43Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"straws\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-10.89-2.76H10.89V-2H9.63V.46H8.84V-2H8.29v5.6H7.5V-2H5.56V.7H4.77V-2H2.07V2.38H1.29V-2H-.1v3H-.89V-2H-3.2V4.11H-4V-2H-6.22L-6.16.75l-.79,0L-7-2H-8.32V2.33H-9.1V-2h-1.79Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>\n" +
            "<symbol  id=\"water\" viewBox=\"-12 -12 24 24\">\n" +
            "<path d=\"M-1.72-9.86,2.11-4.32.38-4.06a6.49,6.49,0,0,0,.29.89,1.5,1.5,0,0,1,.13.79,1.2,1.2,0,0,1-.5.82h0l0,0C-.54-.94-1-.42-1,.05s.24.89.92,1.27h0c.77.48,1.17,1,1.19,1.49S.71,3.94-.2,4.49c-.75.43-1.13.81-1.15,1.15a.51.51,0,0,0,.18.43,2.66,2.66,0,0,0,.76.58,2.93,2.93,0,0,1,1,.67,1.16,1.16,0,0,1,.29.89C.84,8.75.42,9.3-.41,9.86l-.44-.55c.66-.45,1-.83,1-1.15A.47.47,0,0,0,0,7.75a2.84,2.84,0,0,0-.78-.53h0a3.87,3.87,0,0,1-1-.69,1.24,1.24,0,0,1-.34-.91c0-.58.54-1.14,1.52-1.68.66-.42,1-.79,1-1.11s-.3-.61-.84-1h0Q-1.9,1.06-1.74,0a3.44,3.44,0,0,1,1.54-2,.67.67,0,0,0,.27-.41A1.11,1.11,0,0,0,0-3a4.33,4.33,0,0,1-.31-1l-1.5.24Z\"/>\n" +
            "<rect fill=\"none\" x=\"-12\" y=\"-12\" width=\"24\" height=\"24\"/>\n" +
            "</symbol>";
    /**
     * SVG units per metre of survey; one unit is one millimetre on the page, since width and
     * height are written in mm with a matching viewBox. It is static and public, so a change
     * affects every later export.
     */
    public static int exportScale = 4;

    /**
     * Markup buffers filled by svgPlan, svgSection or svgExtendedElevation and written as separate
     * groups, so lines sit under points and points under labels.
     */
    private String lines, labels, points;
    /**
     * One row per measurement, matched to measurePoints by position (see indexOf in the walkers);
     * plan reads columns 0 and 1, section 0 and 2, extended elevation 3 and 2.
     */
    private double[][] cords;
    /**
     * Set at each export; passed to recalculateCords and also used to rotate plan drawings and
     * symbols, so both layers share the survey's orientation.
     */
    private float declination;
    /**
     * Read once from Graphic.angle when the exporter is built, so a later change to Graphic.angle
     * does not reach an existing instance; it drives the section rotation and the splay shading in
     * svgSection.
     */
    private int angle = Graphic.angle;

    public VectorGraphic(Context context, long id) {
        super(context, id);
    }

    /**
     * Fails with NoSuchElementException on a survey with no measurements, before the file is
     * opened, because firstElement is taken first.
     */
    @Override
    public void dataToFile(File file) throws Exception {
        // The default export is the plan with the first point as origin.
        dataToFile(file, Codes.GRAPHIC_PLAN, getMeasurementsFromDataSource(surveyId).firstElement().getUid());
    }

    /**
     * Mode 1 is plan, 2 is section rotated by angle, and 3 is extended elevation. Any other mode
     * leaves width and height at 0 and writes only the header, the symbol definitions and empty
     * groups. For modes 1 to 3, measurePoints must not be empty, since firstElement throws
     * NoSuchElementException. zeroPointUid is only passed on to recalculateCords.
     */
    public void dataToFile(File file, int mode, long zeroPointUid) throws Exception {
        // Canvas size (drawW, drawH) and the SVG position of the survey origin (drawL, drawT); a
        // coordinate (x, y) is drawn at (x + drawL, -y + drawT), since SVG y grows downwards.
        int drawW = 0, drawH = 0, drawL = 0, drawT = 0;
        // draws and symbols go under the survey and objects over it; all stay empty unless the
        // chosen mode fills them, and the section mode never does.
        String draws = "";
        String symbols = "";
        String objects = "";
        // Loaded here separately from the list PointCalculate receives; the walkers look rows up
        // in this list, so both must hold the same points in the same order.
        Vector<MeasurePoint> measurePoints = getMeasurementsFromDataSource(surveyId);

        // A missing declination counts as 0, meaning no rotation.
        declination = getDeclination() == null ? 0 : getDeclination().floatValue();

        // Opened before the try so the finally block can always close it, whichever step below
        // throws.
        FileOutputStream outputStream = new FileOutputStream(file);

        try {
            // Поворот применяется только для разреза
            int rotation = mode != Codes.GRAPHIC_SECTION ? 0 : angle;

            // The bounds read in the switch come from this same instance and are only read after
            // recalculateCords has run.
            PointCalculate pointCalculate = new PointCalculate(measurePoints);
            cords = pointCalculate.recalculateCords(exportScale, rotation, declination, zeroPointUid);

            // Reset here because the buffers are fields; without it, a second export on the same
            // object would repeat the first survey's markup.
            lines = ""; labels = ""; points = "";
            switch (mode) {
                case Codes.GRAPHIC_PLAN:
                    // Plan width comes from the Y bounds and height from the X bounds, matching
                    // the walker, which draws column 0 across and column 1 up.
                    drawW = (int) Math.floor(pointCalculate.getMaxY() - pointCalculate.getMinY()) + MARGIN * 2;
                    drawH = (int) Math.floor(pointCalculate.getMaxX() - pointCalculate.getMinX()) + MARGIN * 2;
                    // floor rounds negatives away from zero, so minY = -12.3 gives drawL = 20 -
                    // (-13) = 33, and the leftmost point lands at 20.7, just inside the margin.
                    drawL = MARGIN - (int) Math.floor(pointCalculate.getMinY());
                    // The highest point maps to y = MARGIN after flipping: -maxX + drawT is about
                    // 20.
                    drawT = MARGIN + (int) Math.floor(pointCalculate.getMaxX());
                    // Root gets prev (0, 0), but no line is drawn for index 0, so these values are
                    // never used for it.
                    svgPlan(measurePoints.firstElement(), drawL, drawT, 0, 0, measurePoints);

                    // The offset passed is the first measurement's SVG position (cords[0][0] +
                    // drawL, -cords[0][1] + drawT), so stored drawings are placed relative to that
                    // point; type -1 is the underlay written below the survey.
                    draws = getDrawsForSvgSurvey(surveyId,
                            (float) (cords[0][0] + MARGIN - Math.floor(pointCalculate.getMinY())),
                            (float) (-cords[0][1] + MARGIN + Math.floor(pointCalculate.getMaxX())),
                            exportScale,
                            -1);
                    // Symbols use the same offset and type -1, so they line up with the drawings
                    // below the survey.
                    symbols = getSymbolsForSvgSurvey(surveyId,
                            (float) (cords[0][0] + MARGIN - Math.floor(pointCalculate.getMinY())),
                            (float) (-cords[0][1] + MARGIN + Math.floor(pointCalculate.getMaxX())),
                            exportScale,
                            -1);
                    // Type 500 collects drawings and then symbols into objects, written last so it
                    // appears above survey lines and labels.
                    objects = getDrawsForSvgSurvey(surveyId,
                            (float) (cords[0][0] + MARGIN - Math.floor(pointCalculate.getMinY())),
                            (float) (-cords[0][1] + MARGIN + Math.floor(pointCalculate.getMaxX())),
                            exportScale,
                            500)
                            + getSymbolsForSvgSurvey(surveyId,
                            (float) (cords[0][0] + MARGIN - Math.floor(pointCalculate.getMinY())),
                            (float) (-cords[0][1] + MARGIN + Math.floor(pointCalculate.getMaxX())),
                            exportScale,
                            500);

                    break;
                case Codes.GRAPHIC_SECTION:
                    // Section height uses the H bounds and the walker uses column 2 vertically;
                    // the rotation applied by recalculateCords already sets the view direction.
                    drawW = (int) Math.floor(pointCalculate.getMaxY() - pointCalculate.getMinY()) + MARGIN * 2;
                    drawH = (int) Math.floor(pointCalculate.getMaxH() - pointCalculate.getMinH()) + MARGIN * 2;
                    // Here (int) truncates toward zero, so minY = -12.3 gives drawL = 20 - (-12) =
                    // 32, unlike the floor used for the plan.
                    drawL = MARGIN - (int) (pointCalculate.getMinY());
                    drawT = MARGIN + (int) (pointCalculate.getMaxH());
                    // No drawings or symbols are fetched for sections, so those groups are written
                    // empty.
                    svgSection(measurePoints.firstElement(), drawL, drawT, 0, 0, measurePoints);
                    break;
                case Codes.GRAPHIC_EXTENDED_ELEVATION:
                    // Horizontal extent comes from the E bounds, and the walker draws column 3
                    // across against column 2 up.
                    drawW = (int) Math.floor(pointCalculate.getMaxE() - pointCalculate.getMinE()) + MARGIN * 2;
                    drawH = (int) Math.floor(pointCalculate.getMaxH() - pointCalculate.getMinH()) + MARGIN * 2;
                    drawL = MARGIN - (int) Math.floor(pointCalculate.getMinE());
                    drawT = MARGIN + (int) pointCalculate.getMaxH();
                    // The invert flag starts false at the root; svgExtendedElevation flips it per
                    // subtree.
                    svgExtendedElevation(measurePoints.firstElement(), drawL, drawT, 0, 0, measurePoints, false);

                    // Type 361 is not -1, so getDrawsForSvgSurvey and getSymbolsForSvgSurvey skip
                    // the declination rotation for this layer.
                    draws = getDrawsForSvgSurvey(surveyId,
                            (float) (cords[0][3] + MARGIN - Math.floor(pointCalculate.getMinE())),
                            (float) (-cords[0][2] + MARGIN + Math.floor(pointCalculate.getMaxH())),
                            exportScale,
                            361);
                    symbols = getSymbolsForSvgSurvey(surveyId,
                            (float) (cords[0][3] + MARGIN - Math.floor(pointCalculate.getMinE())),
                            (float) (-cords[0][2] + MARGIN + Math.floor(pointCalculate.getMaxH())),
                            exportScale,
                            361);

                    break;
                // Unknown modes leave size and origin at 0, so the grid loops below draw nothing.
                default:
                    break;
            }

            // head
            outputStream.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n".getBytes());
            // getBytes without a charset uses the platform default, which on Android is UTF-8,
            // matching the declared encoding.
            outputStream.write("<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
                    .getBytes());
            // Writes two angles 180 apart, each reduced mod 360 from the rotation; rotation 0
            // gives "270 - 90", rotation 100 gives "170 - 350".
            if (mode == Codes.GRAPHIC_SECTION) {
                outputStream.write(("<!-- angle: " + ((630 - rotation) % 360) + " - " + ((450 - rotation) % 360) + " -->\n")
                        .getBytes());
            }

            // viewBox has the same numbers as the mm width and height, giving one user unit per
            // millimetre; the xlink namespace is needed for the <use> and <textPath> references
            // written later.
            outputStream.write((
                    "<svg version=\"1.1\" id=\"Layer_1\" xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" x=\"0px\" "
                            + "y=\"0px\" width=\"" + drawW + "mm\" height=\"" + drawH + "mm\" viewBox=\"0 0 " + drawW + " " + drawH + "\" " +
                            "enable-background=\"new 0 0 " + drawW + " " + drawH + "\" xml:space=\"preserve\">\n")
                    .getBytes());

            // All symbol definitions are written on every export, whether or not any <use> refers
            // to them.
            outputStream.write(SYMBOLS_DEF.getBytes());

            // Outer group closed by the final write, after all layer groups.
            outputStream.write("<g>\n<desc></desc>\n".getBytes());

            // grid
            int metersStep;
            // Grid step in metres: scale above 10 gives 1 m, scale 3 to 10 gives 5 m, scale 2 or
            // less gives 10 m, keeping spacing readable at small scales.
            if (exportScale > 10)
                metersStep = 1;
            else if (exportScale > 2)
                metersStep = 5;
            else
                metersStep = 10;

            int mm = metersStep * exportScale;

            String grid = "<g>\n";

            // Horizontal lines from the origin row upwards, labelled 0m, 5m, 10m...; with drawT =
            // 47 and mm = 20 lines fall at 47, 27 and 7, and the loop stops before y reaches 0.
            for (int i = 0, y = drawT; y > 0; i++, y -= mm) {
                // Labels sit near the right edge and 0.2 above the line; svgLabel adds another 0.2
                // to x.
                grid += svgLine(0, y, drawW, y, 1, false, "#dddddd", "0.1mm") +
                        svgLabel(drawW - 3, y - 0.2, i * metersStep + "m");
            }
            // Lines below the origin start one step down so the 0m line is not drawn twice,
            // labelled -5m, -10m... while still inside the canvas.
            for (int i = -1, y = drawT + mm; y < drawH; i--, y += mm) {
                grid += svgLine(0, y, drawW, y, 1, false, "#dddddd", "0.1mm") +
                        svgLabel(drawW - 3, y - 0.2, i * metersStep + "m");
            }
            // Vertical grid lines are skipped for extended elevation; the other modes get them.
            if (mode != Codes.GRAPHIC_EXTENDED_ELEVATION) {
                // Leftwards from the origin column, labelled 0m, -5m..., stopping before x reaches
                // 0.
                for (int i = 0, x = drawL; x > 0; i--, x -= mm) {
                    grid += svgLine(x, 0, x, drawH, 1, false, "#dddddd", "0.1mm") +
                            svgLabel(x + 0.2, 2, i * metersStep + "m");
                }
                // Rightwards, starting one step past the origin column, labelled 5m, 10m...
                for (int i = 1, x = drawL + mm; x < drawW; i++, x += mm) {
                    grid += svgLine(x, 0, x, drawH, 1, false, "#dddddd", "0.1mm") +
                            svgLabel(x + 0.2, 2, i * metersStep + "m");
                }
            }

            // The grid is built as one string and written in a single call, closing its own group.
            outputStream.write((grid + "</g>\n").getBytes());

            // draw and symbols below survey
            outputStream.write(("<g>\n" +
                    draws +
                    symbols +
                    "</g>\n").getBytes());

            // survey lines
            outputStream.write(("<g>\n" +
                    lines +
                    "</g>\n").getBytes());

            // points
            outputStream.write(("<g>\n" +
                    points +
                    "</g>\n").getBytes());

            // labels
            outputStream.write(("<g>\n" +
                    labels +
                    "</g>\n").getBytes());

            // draw and symbols above survey
            outputStream.write(("<g>\n" +
                    objects +
                    "</g>\n").getBytes());

            // end
            outputStream.write("</g>\n</svg>".getBytes());

            // Flushed inside try; close in finally then runs whether writing succeeded or threw.
            outputStream.flush();
        } finally {
            outputStream.close();
        }
    }

    /**
     * Builds one <line> element; dash and opacity attributes are only added when asked for, and
     * coordinates are written with two decimals (3.14159 becomes "3.14").
     */
    private String svgLine(double x1, double y1, double x2, double y2, double alpha, boolean dash, String color, String width) {
        String tmp = "<line fill=\"none\" stroke=\"" + color + "\" stroke-width=\"" + width + "\" ";

        if (dash)
            tmp+= "stroke-dasharray=\"0.4,0.2\" ";

        // Opacity is written only below 1, so fully opaque lines carry no attribute; alpha 0 still
        // writes opacity="0.00".
        if (alpha < 1)
            tmp+= "opacity=\"" + String.format(Locale.ROOT, "%.2f", alpha).replaceAll(",", ".") + "\" ";

        tmp+= "x1=\"" + String.format(Locale.ROOT, "%.2f", x1).replaceAll(",", ".") + "\" ";
        tmp+= "y1=\"" + String.format(Locale.ROOT, "%.2f", y1).replaceAll(",", ".") + "\" ";
        tmp+= "x2=\"" + String.format(Locale.ROOT, "%.2f", x2).replaceAll(",", ".") + "\" ";
        tmp+= "y2=\"" + String.format(Locale.ROOT, "%.2f", y2).replaceAll(",", ".") + "\" />\n";

        return tmp;
    }

    /**
     * Dot of radius 0.1 unit (0.1 mm) marking a station.
     */
    private String svgPoint(double x, double y) {
        return "<circle cx=\"" + String.format(Locale.ROOT, "%.2f", x).replaceAll(",", ".") + "\" cy=\"" +
                String.format(Locale.ROOT, "%.2f", y).replaceAll(",", ".") + "\" r=\"0.1\" fill=\"#111111\" " +
                "/>\n";
    }

    /**
     * The label is shifted 0.2 units right of x, and the text is inserted as given into the
     * element.
     */
    private String svgLabel(double x, double y, String label) {
        return "<text x=\"" + String.format(Locale.ROOT, "%.2f", x + 0.2).replaceAll(",", ".") + "\" " +
                "y=\"" + String.format(Locale.ROOT, "%.2f", y).replaceAll(",", ".") + "\" " +
                "font-size=\".2mm\" fill=\"#000000\">" + label + "</text>\n";
    }

    /**
     * Depth-first walk of the measurement tree drawing the plan. Each visited point's position is
     * read from `cords` columns 0 and 1. prevX and prevY are the parent's raw coordinates; offsets
     * are added only when drawing.
     */
    private void svgPlan(MeasurePoint measurePoint, int drawL, int drawT, double prevX, double prevY,
                         Vector<MeasurePoint> measurePoints) {

        // Points used for averaging are skipped, and splays are skipped when Graphic.showSplays is
        // 0; a skipped point's children are not visited either, so its whole subtree is left out.
        if (!measurePoint.wasUsedToAverage() && (Graphic.showSplays != 0 || measurePoint.isShotTo())) {
            // Steeper splays fade in plan: inclination 30 gives 1 - 30/90 = 0.67, and a vertical
            // shot gives 0.
            double alpha = 1 - Math.abs(measurePoint.getInclination()) / 90;
            String color;
            // indexOf finds the row in `cords`; a point not in measurePoints would give -1 and
            // fail on the array access.
            int ind = measurePoints.indexOf(measurePoint);

            // Only stations get a dot and a label; splays only get a line.
            if (measurePoint.isShotTo()) {
                points += svgPoint(cords[ind][0] + drawL, -cords[ind][1] + drawT);
                color = "#111111";
                labels += svgLabel(cords[ind][0] + drawL, -cords[ind][1] + drawT, measurePoint.getStringId());
            } else {
                // Downward splays (negative inclination) use the darker blue and the rest the
                // lighter one.
                color = measurePoint.getInclination() < 0 ? "#5674b9" : "#00aeef";
            }

            // линия от предыдущей до текущей
            if (ind != 0) {
                // Station legs are solid and opaque, while splays are dashed and use the
                // inclination alpha.
                lines += svgLine(prevX + drawL, -prevY + drawT, cords[ind][0] + drawL, -cords[ind][1] + drawT,
                        measurePoint.isShotTo() ? 1 : alpha, !measurePoint.isShotTo(), color, "0.05mm");
            }

            if (measurePoint.hasChildren()) {
                for (MeasurePoint mp : measurePoint.getChildren()) {
                    // Each child gets this point's raw coordinates as its line start.
                    svgPlan(mp, drawL, drawT, cords[ind][0], cords[ind][1], measurePoints);
                }
            }
        }
    }

    /**
     * Same depth-first walk as svgPlan, but drawn with `cords` columns 0 and 2. Splay shading
     * depends on the splay's bearing relative to the section angle, not on inclination.
     */
    private void svgSection(MeasurePoint measurePoint, int drawL, int drawT, double prevX, double prevY,
                            Vector<MeasurePoint> measurePoints) {

        if (!measurePoint.wasUsedToAverage() && (Graphic.showSplays != 0 || measurePoint.isShotTo())) {
            // fi is the azimuth turned by the section angle plus 270, reduced to [0, 360) for
            // non-negative sums; sector is fi in quarter turns, 0 to under 4.
            double sector, fi = (measurePoint.getAzimuth() + angle + 270) % 360;
            sector = (fi / 90);

            // Alpha falls linearly from 1 at fi 0 and 180 to 0 at fi 90 and 270: fi = 135 gives
            // sector 1.5 and alpha 0.5, fi = 350 gives sector 3.89 and alpha 0.89.
            double alpha;
            if (sector < 1)
                alpha = 1 - sector;
            else if (sector >= 2 && sector <= 3)
                alpha = 3 - sector;
            else
                alpha = sector - Math.floor(sector);

            String color;
            int ind = measurePoints.indexOf(measurePoint);

            if (measurePoint.isShotTo()) {
                points += svgPoint(cords[ind][0] + drawL, -cords[ind][2] + drawT);
                color = "#111111";
                labels += svgLabel(cords[ind][0] + drawL, -cords[ind][2] + drawT, measurePoint.getStringId());
            } else {
                // Splays with fi above 180 take the darker blue.
                color = fi > 180 ? "#5674b9" : "#00aeef";
            }

            // линия от предыдущей до текущей
            if (ind != 0) {
                // Column 2 is the vertical coordinate here, so prevY passed down is also from
                // column 2.
                lines += svgLine(prevX + drawL, -prevY + drawT, cords[ind][0] + drawL, -cords[ind][2] + drawT,
                        measurePoint.isShotTo() ? 1 : alpha, !measurePoint.isShotTo(), color, "0.05mm");
            }

            if (measurePoint.hasChildren()) {
                for (MeasurePoint mp : measurePoint.getChildren()) {
                    svgSection(mp, drawL, drawT, cords[ind][0], cords[ind][2], measurePoints);
                }
            }
        }
    }

    /**
     * Depth-first walk for the extended elevation, drawing column 3 across and column 2 up. Splay
     * shading is taken from the splay's azimuth relative to the preceding station. invert is
     * passed by value, so a flip applies to the point's own subtree but not to its siblings.
     */
    private void svgExtendedElevation(MeasurePoint measurePoint, int drawL, int drawT, double prevX, double prevY,
                                      Vector<MeasurePoint> measurePoints, boolean invert) {

        if (!measurePoint.wasUsedToAverage() && (Graphic.showSplays != 0 || measurePoint.isShotTo())) {
            MeasureData measureData = measurePoint.getMeasureData();
            double alpha;
            String color;
            int ind = measurePoints.indexOf(measurePoint);

            // Each point marked isDrawInvert toggles the flag for itself and everything below it;
            // two marked points on one branch cancel out.
            if (measurePoint.isDrawInvert()) invert = !invert;

            if (measurePoint.isShotTo()) {
                points += svgPoint(cords[ind][3] + drawL, -cords[ind][2] + drawT);
                color = "#111111";
                alpha = 1;
                labels += svgLabel(cords[ind][3] + drawL, -cords[ind][2] + drawT, measurePoint.getStringId());
            } else {
                // Azimuth of the splay relative to its previous station; adding 360 keeps the sum
                // positive, so azimuth 10 after a station at 350 gives (360 + 10 - 350) % 360 =
                // 20.
                double fi = (360 + measureData.getAzimuth() - measurePoint.getPrev().getCalculatedAzimuth()) % 360;
                // Halved, so a splay is drawn at most half opaque.
                alpha = getAlphaMode(fi) / 2;

                // Invert swaps which side of the leg gets the darker blue: normally fi below 180,
                // inverted fi above 180.
                color = invert ? (fi > 180 ? "#5674b9" : "#00aeef") : (fi < 180 ? "#5674b9" : "#00aeef");
            }

            // линия от предыдущей до текущей
            if (ind != 0) {
                // svgLine writes the weight as the opacity, from 0 to 1: a splay at fi = 45 gets
                // 0.25.
                lines += svgLine(prevX + drawL, -prevY + drawT, cords[ind][3] + drawL, -cords[ind][2] + drawT,
                        alpha, !measurePoint.isShotTo(), color, "0.05mm");
            }

            if (measurePoint.hasChildren()) {
                for (MeasurePoint mp : measurePoint.getChildren()) {
                    // Children start their lines from this point's columns 3 and 2.
                    svgExtendedElevation(mp, drawL, drawT, cords[ind][3], cords[ind][2], measurePoints, invert);
                }
            }
        }
    }

    /**
     * Turns every stored drawing of the given underlay type into SVG paths. Each path's points go
     * through cloneList and are then rotated (plan layer only), scaled by `scale`, and shifted by
     * plusX and plusY. The offset is added last because dataToFile computes it in SVG units. The
     * path markup is concatenated in the order the data source returns it.
     */
    private String getDrawsForSvgSurvey(long surveyId,
                                        float plusX, float plusY, int scale,
                                        int underlayType) {
        String draws = "";

        ArrayList<Draw> drawPaths = getDrawsFromDataSource(surveyId, underlayType);

        for (Draw draw : drawPaths) {
            // Transforms run on the list returned by cloneList rather than on draw.getArrayPath()
            // directly.
            ArrayList<PathPoint> copyList = cloneList(draw.getArrayPath());
            for (PathPoint p : copyList) {
                // Склонение учитывается только для плана
                if (underlayType == -1)
                    p.rotate(declination);

                // Stored path points are in metres, so scaling by exportScale puts them on the
                // same grid as the survey.
                p.scale(scale);
                p.translate(plusX, plusY);
            }

            // The Draw itself is passed along for its tool, colour and uid, which pick the style
            // and the id.
            draws += printSvgPath(copyList, draw);
        }
        return draws;
    }

    /**
     * Places each stored symbol of the given underlay type with the same rotate, scale and
     * translate steps used for drawings. Known types become a <use> of a definition in
     * SYMBOLS_DEF, and any other type becomes its text. Coordinates here are written with default
     * number formatting, not the two-decimal form svgLine uses.
     */
    private String getSymbolsForSvgSurvey(long surveyId,
                                          float plusX, float plusY, int scale,
                                          int underlayType) {
        String symbols = "";
        PathPoint tmp;

        ArrayList<Symbol> symbolSet = getSymbolsFromDataSource(surveyId, underlayType);

        for (Symbol symbol : symbolSet) {
            // A fresh point per symbol, so transforming it does not touch the symbol's stored
            // position.
            tmp = new PathPoint(symbol.getPosition().x, symbol.getPosition().y);

            if (underlayType == -1)
                tmp.rotate(declination);

            tmp.scale(scale);
            tmp.translate(plusX, plusY);

            // The type string is also the definition id, with angle brackets removed, so it must
            // match an id in SYMBOLS_DEF.
            if (Symbol.SYMBOLS.containsKey(symbol.getType())) {
                // The 3.6 by 3.6 box is centred on the origin, and SVG applies rotate before
                // translate, so the symbol turns about its own centre by getRotate degrees, then
                // moves to (x, y).
                symbols += "<use xlink:href=\"#" + symbol.getType().replaceAll("<", "").replaceAll(">", "") + "\" width=\"3.6\" height=\"3.6\" x=\"-1.8\" y=\"-1.8\" " +
                        "transform=\"translate(" + tmp.x + " " + tmp.y + ") rotate(" + symbol.getRotate() + ")\"" + "/>\n";
            } else {
                // Unknown types are written as text, with angle brackets escaped so they cannot
                // break the markup.
                symbols += "<text x=\"" + tmp.x + "\" y=\"" + tmp.y + "\" font-family=\"sans-serif\" font-size=\".2mm\" " +
                        "fill=\"black\">" + symbol.getType().replaceAll("<", "&lt;").replaceAll(">", "&gt;") + "</text>\n";
            }
        }
        return symbols;
    }

    /**
     * Builds the path for one drawing. The style depends on the drawing tool, and the point list
     * is read as a start point followed by groups of three: two control points, then an end point.
     * points must hold at least one element, since get(0) is read in every branch.
     */
    private String printSvgPath(ArrayList<PathPoint> points, Draw draw) {
        // Keeps the low 24 bits as RGB and drops the alpha byte: 0xFF3366CC becomes "#3366CC".
        String color = String.format("#%06X", draw.getColor() & 0xFFFFFF);
        String str;
        switch (draw.getDrawTool()) {
            case Draw.EXTENSION:
                str = "<path fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.06mm\" " +
                        "stroke-dasharray=\"0.3,0.1\" ";
                break;
            case Draw.EDGE:
                // EDGE paths carry only an id and no style, because they are emitted inside <defs>
                // and painted through the <use> and <textPath> below.
                str = "<path id=\"DRAW_" + draw.getUid() + "\"  ";
                break;
            case Draw.ANNOTATION:
                str = "<path fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.02mm\" ";
                break;
            case Draw.FILL:
                // Fill colour at 0.2 opacity with no stroke, so filled areas shade what lies under
                // them.
                str = "<path fill=\"" + color + "\" stroke=\"none\" opacity=\"0.2\" ";
                break;
            default:
                str = "<path fill=\"none\" stroke=\"" + color + "\" stroke-width=\"0.06mm\" ";
                break;
        }

        // A single point gives just a move-to with no drawn segment.
        if (1 == points.size()) {
            // Curve segments take points i-2 and i-1 as controls and i as end, for i = 3, 6, ...;
            // with 7 points that is 1,2,3 then 4,5,6, and the closing line-to repeats point 6.
            // With 5 points, one curve uses 1,2,3 and a straight line reaches point 4.
            return str + "d=\"M" + points.get(0).x + "," + points.get(0).y + "\" />";
        } else {
            // Начало линии
            str += "d=\"M" + points.get(0).x + "," + points.get(0).y;
            // Основная кривая
            for (int i = 3; i < points.size(); i += 3)
                str += printPathPointCords(points.get(i), points.get(i - 2), points.get(i - 1));
            // Концовка
            str += " L" + points.get(points.size() - 1).x + "," + points.get(points.size() - 1).y;
            // Если polygon, то замыкаем контур
            if (Draw.FILL == draw.getDrawTool())
                str += " Z";
            // Закрываем тег
            str += "\" />";
            // Дополнительно линия из символов шрифта SpeleoUIS вдоль пути
            if (Draw.EDGE == draw.getDrawTool())
                return "<defs>" +
                        str +
                        "</defs>" +
                        "<use xlink:href=\"#DRAW_" + draw.getUid() + "\" fill=\"none\" stroke=\"" + color + "\" " +
                        "stroke-width=\"0.04mm\" />" +
                        "<text style=\"font-family:'SpeleoUIS'; font-size:0.2mm;\"><textPath xlink:href=\"#DRAW_" + draw.getUid() + "\">" +
                        "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!</textPath></text>";
            else
                return str;
        }
    }

    // Сегмент кубической кривой Безье: две контрольные точки и конечная точка
    private String printPathPointCords(PathPoint p, PathPoint c1, PathPoint c2) {
        // The end point comes first in the parameters but is written last, as SVG's C command
        // expects.
        return " C" + c1.x + "," + c1.y + " " + c2.x + "," + c2.y + " " + p.x + "," + p.y;
    }

    /**
     * Maps a relative bearing to a weight from 0 to 1 that peaks at 0 and 180 and is 0 at 90 and
     * 270: fi = 120 gives 30 / 90 = 0.33, fi = 300 gives 0.33.
     */
    private double getAlphaMode(double fi) {
        return (fi < 90 ? 90 - fi : fi < 180 ? fi - 90 : fi > 270 ? fi - 270 : 270 - fi) / 90;
    }
}
