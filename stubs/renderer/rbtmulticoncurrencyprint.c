/*
 * Stand-in for the vendor's native code renderer libRbtmulticoncurrencyprint.so, which can't be
 * had here. It is not the vendor's dot pattern: it exports the four functions that the JNA binding
 * (RbtmulticoncurrencyprintLibrary) calls and writes, at the output path, an uncompressed 1-bit
 * TIFF of the given width x height and dpi: a white ground with black dots whose places it
 * computes from the code start x and y, or from the element page id. Built into target/ by the
 * Maven build; a real deployment puts the vendor's library in /usr/lib instead.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GRID 8 /* pixels between dots at 600 dpi */

static int max_concurrent = 0;

int RbtInitConCurrencyPrintModuleEx(int nMaxConcurrent, int nMemoryMonitor)
{
    (void)nMemoryMonitor;
    max_concurrent = nMaxConcurrent;
    return 0;
}

int RbtUnInitConCurrencyPrintModule(void)
{
    max_concurrent = 0;
    return 0;
}

static uint32_t mix(uint64_t a, uint64_t b, uint64_t c)
{
    uint64_t h = a * 0x9E3779B97F4A7C15ULL ^ b * 0xC2B2AE3D27D4EB4FULL ^ c * 0x165667B19E3779F9ULL;
    h ^= h >> 31;
    h *= 0xBF58476D1CE4E5B9ULL;
    return (uint32_t)(h ^ (h >> 29));
}

static void put16(unsigned char *p, uint16_t v) { p[0] = v & 0xff; p[1] = v >> 8; }
static void put32(unsigned char *p, uint32_t v) { put16(p, v & 0xffff); put16(p + 2, v >> 16); }

static void entry(unsigned char *p, uint16_t tag, uint16_t type, uint32_t value)
{
    put16(p, tag);
    put16(p + 2, type);
    put32(p + 4, 1);
    if (type == 3) {
        put16(p + 8, (uint16_t)value);
        put16(p + 10, 0);
    } else {
        put32(p + 8, value);
    }
}

/* Writes the code bitmap; seed_x/seed_y/seed_z choose the dot offsets. 0 when written. */
static int write_code_tif(const char *buf, int len, int dpi, int width, int height,
                          uint64_t seed_x, uint64_t seed_y, uint64_t seed_z)
{
    if (width <= 0 || height <= 0 || len <= 0 || dpi <= 0)
        return -2;
    char *path = malloc((size_t)len + 1);
    if (!path)
        return -3;
    memcpy(path, buf, (size_t)len);
    path[len] = 0;

    size_t row = ((size_t)width + 7) / 8;
    size_t size = row * (size_t)height;
    unsigned char *bits = calloc(size, 1); /* WhiteIsZero: 0 is white */
    if (!bits) {
        free(path);
        return -3;
    }
    for (int gy = 0; gy + GRID <= height; gy += GRID) {
        for (int gx = 0; gx + GRID <= width; gx += GRID) {
            /* a 2x2 dot moved from the cell centre in one of four directions */
            uint32_t d = mix(seed_x + gx / GRID, seed_y + gy / GRID, seed_z) & 3;
            int x = gx + 3 + (d == 0 ? -2 : d == 1 ? 2 : 0);
            int y = gy + 3 + (d == 2 ? -2 : d == 3 ? 2 : 0);
            for (int yy = y; yy < y + 2; yy++)
                for (int xx = x; xx < x + 2; xx++)
                    bits[(size_t)yy * row + xx / 8] |= (unsigned char)(0x80 >> (xx % 8));
        }
    }

    enum { TAGS = 11, IFD = 8, RES = IFD + 2 + TAGS * 12 + 4, DATA = RES + 16 };
    unsigned char head[DATA];
    memset(head, 0, sizeof head);
    memcpy(head, "II*\0", 4);
    put32(head + 4, IFD);
    put16(head + IFD, TAGS);
    unsigned char *e = head + IFD + 2;
    entry(e, 256, 4, (uint32_t)width); e += 12;      /* ImageWidth */
    entry(e, 257, 4, (uint32_t)height); e += 12;     /* ImageLength */
    entry(e, 258, 3, 1); e += 12;                    /* BitsPerSample */
    entry(e, 259, 3, 1); e += 12;                    /* Compression: none */
    entry(e, 262, 3, 0); e += 12;                    /* Photometric: WhiteIsZero */
    entry(e, 273, 4, DATA); e += 12;                 /* StripOffsets */
    entry(e, 278, 4, (uint32_t)height); e += 12;     /* RowsPerStrip */
    entry(e, 279, 4, (uint32_t)size); e += 12;       /* StripByteCounts */
    entry(e, 282, 5, RES); e += 12;                  /* XResolution */
    entry(e, 283, 5, RES + 8); e += 12;              /* YResolution */
    entry(e, 296, 3, 2);                             /* ResolutionUnit: inch */
    put32(head + RES, (uint32_t)dpi);
    put32(head + RES + 4, 1);
    put32(head + RES + 8, (uint32_t)dpi);
    put32(head + RES + 12, 1);

    int rc = 0;
    FILE *f = fopen(path, "wb");
    if (!f) {
        rc = -3;
    } else {
        if (fwrite(head, 1, sizeof head, f) != sizeof head || fwrite(bits, 1, size, f) != size)
            rc = -4;
        if (fclose(f) != 0)
            rc = -4;
    }
    free(bits);
    free(path);
    return rc;
}

int RbtStartPrintProcessEx(const char *srcFile, int nSrcFileLen, int nOption1, int nOption2, int nOption3, int nOption4,
                           int nDpi, int nOption5, int nOption6, int nOption7, int nVectorPDFPointType, int nPublishImageType,
                           int nOption8, int nCodeStartX, int nCodeStartY, int nUnitType, int nPosX, int nPosY,
                           int nWidth, int nHeight, int nOption9, const char *outFile, int nOutFileLen)
{
    (void)srcFile; (void)nSrcFileLen; (void)nOption1; (void)nOption2; (void)nOption3; (void)nOption4;
    (void)nOption5; (void)nOption6; (void)nOption7; (void)nPublishImageType; (void)nOption8;
    (void)nUnitType; (void)nPosX; (void)nPosY; (void)nOption9;
    return write_code_tif(outFile, nOutFileLen, nDpi, nWidth, nHeight,
                          (uint64_t)(int64_t)nCodeStartX, (uint64_t)(int64_t)nCodeStartY, (uint64_t)nVectorPDFPointType);
}

int RbtStartPrintElementCodeEx(const char *srcFile, int nSrcFileLen, int nOption1, int nOption2, int nOption3, int nOption4,
                               int nDpi, int nOption5, int nOption6, int nOption7, int nVectorPDFPointType, int nOption8,
                               int nOption9, unsigned long pageId, int nUnitType, int nPosX, int nPosY,
                               int nWidth, int nHeight, int nOption10, const char *outFile, int nOutFileLen)
{
    (void)srcFile; (void)nSrcFileLen; (void)nOption1; (void)nOption2; (void)nOption3; (void)nOption4;
    (void)nOption5; (void)nOption6; (void)nOption7; (void)nVectorPDFPointType; (void)nOption8; (void)nOption9;
    (void)nUnitType; (void)nPosX; (void)nPosY; (void)nOption10;
    return write_code_tif(outFile, nOutFileLen, nDpi, nWidth, nHeight, 0, 0, (uint64_t)pageId);
}
