/*
 * Plain stand-in for the Westone HSM's device library (libwestone), which needs the device itself.
 * It holds no keys of its own: encrypt and decrypt read the key of an index from the
 * "INDEX = HEX" line of the file at libPath (config.ini's LIB) and run DES or 3DES through libcrypto.
 * Algorithm 2 is 3DES-CBC and 5 is 3DES-ECB; 18 is DES-CBC and 19 is DES-ECB under the key's first
 * 8 bytes (run as 3DES with K1 = K2); data and iv are hex, dataLength counts hex digits,
 * and output gets dataLength/2 bytes. Every function answers 0 on success.
 */
#include <ctype.h>
#include <stdio.h>
#include <string.h>

#include <openssl/evp.h>

#define ERR_KEY_INDEX 1
#define ERR_ALGORITHM 2
#define ERR_DATA 3
#define ERR_CRYPT 4

/* Reads len bytes from hex; 0 on success. */
static int hex2bin(const char *hex, unsigned char *out, int len)
{
	for (int i = 0; i < len; i++) {
		unsigned int b;
		if (!isxdigit((unsigned char)hex[2 * i]) || !isxdigit((unsigned char)hex[2 * i + 1])
				|| sscanf(hex + 2 * i, "%2x", &b) != 1)
			return -1;
		out[i] = (unsigned char)b;
	}
	return 0;
}

/* Finds "keyIndex = HEX" in the file at libPath; the key length in bytes, or -1. */
static int find_key(const char *keyIndex, const char *libPath, unsigned char *key)
{
	FILE *f = fopen(libPath, "r");
	char line[512], name[256], value[256];
	int len = -1;

	if (f == NULL)
		return -1;
	while (len < 0 && fgets(line, sizeof(line), f) != NULL) {
		if (sscanf(line, " %255[^= \t] = %255s", name, value) != 2 || strcmp(name, keyIndex) != 0)
			continue;
		int n = (int)strlen(value) / 2;
		if ((n == 16 || n == 24) && (int)strlen(value) == 2 * n && hex2bin(value, key, n) == 0)
			len = n;
	}
	fclose(f);
	return len;
}

static int crypt_by_index(int enc, const char *keyIndex, const char *libPath, int algorithmFlag,
		const char *data, int dataLength, unsigned char *output, const char *iv)
{
	unsigned char key[24], ivBytes[8] = {0}, in[4096];
	int keyLen = find_key(keyIndex, libPath, key);
	int len = dataLength / 2, outLen = 0, finalLen = 0, ok;
	const EVP_CIPHER *cipher;
	EVP_CIPHER_CTX *ctx;

	if (keyLen < 0)
		return ERR_KEY_INDEX;
	if (algorithmFlag == 18 || algorithmFlag == 19) {
		memcpy(key + 8, key, 8);
		keyLen = 16;
		algorithmFlag = algorithmFlag == 18 ? 2 : 5;
	}
	if (algorithmFlag == 2)
		cipher = keyLen == 16 ? EVP_des_ede_cbc() : EVP_des_ede3_cbc();
	else if (algorithmFlag == 5)
		cipher = keyLen == 16 ? EVP_des_ede_ecb() : EVP_des_ede3_ecb();
	else
		return ERR_ALGORITHM;
	if (dataLength <= 0 || dataLength % 16 != 0 || len > (int)sizeof(in) || (int)strlen(data) < dataLength
			|| hex2bin(data, in, len) != 0)
		return ERR_DATA;
	if (algorithmFlag == 2 && iv != NULL && (strlen(iv) != 16 || hex2bin(iv, ivBytes, 8) != 0))
		return ERR_DATA;

	ctx = EVP_CIPHER_CTX_new();
	ok = ctx != NULL
		&& EVP_CipherInit_ex(ctx, cipher, NULL, key, ivBytes, enc)
		&& EVP_CIPHER_CTX_set_padding(ctx, 0)
		&& EVP_CipherUpdate(ctx, output, &outLen, in, len)
		&& EVP_CipherFinal_ex(ctx, output + outLen, &finalLen);
	EVP_CIPHER_CTX_free(ctx);
	return ok ? 0 : ERR_CRYPT;
}

int connect(int slot, const char *pin)
{
	(void)slot;
	(void)pin;
	return 0;
}

int disconnect(void)
{
	return 0;
}

int encrypt(const char *keyIndex, const char *libPath, int algorithmFlag, const char *data,
		int dataLength, unsigned char *output, const char *iv)
{
	return crypt_by_index(1, keyIndex, libPath, algorithmFlag, data, dataLength, output, iv);
}

int decrypt(const char *keyIndex, const char *libPath, int algorithmFlag, const char *data,
		int dataLength, unsigned char *output, const char *iv)
{
	return crypt_by_index(0, keyIndex, libPath, algorithmFlag, data, dataLength, output, iv);
}
