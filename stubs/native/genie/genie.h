/*
 * Shared by the files of the libgenie stand-in: pdf.c reads PDF files with qpdf (password, print
 * permissions, page sizes), render.c renders them.
 */
#ifndef GENIE_STANDIN_H
#define GENIE_STANDIN_H

#include <jni.h>

/* Results of genie_pdf_read. */
#define GENIE_PDF_OK 0
#define GENIE_PDF_NOT_FOUND 1       /* missing or unreadable file */
#define GENIE_PDF_NOT_PDF 2         /* not a PDF qpdf can read */

struct genie_page {
    double width_inch;              /* MediaBox, 1/72 inch units converted to inches */
    double height_inch;
};

struct genie_pdf_info {
    int encrypted;                  /* has an /Encrypt dictionary */
    int opened;                     /* the password given (or none) opens it */
    int need_user_password;         /* the empty password does not open it */
    int aes256;                     /* AES-256 (/V 5) */
    int printable_flag;             /* 0 high quality, 1 low quality only, 2 not allowed */
    int num_pages;                  /* pages of the page tree, 0 when it cannot be read */
    int npages;                     /* page sizes read */
    struct genie_page *pages;
};

/* Reads the PDF at path; password NULL or "" tries the empty password. With want_pages the page
 * sizes are collected too. genie_pdf_free releases them. */
int genie_pdf_read(const char *path, const char *password, int want_pages, struct genie_pdf_info *info);
void genie_pdf_free(struct genie_pdf_info *info);

#endif
